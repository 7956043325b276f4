/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation.nodes;

import java.util.concurrent.atomic.AtomicLong;

/** Hands out a level's attached nodes (cuts, contacts, bodies), each with a number no level has given out before. */
public class AttachedNodeGenerator {
    private static final AtomicLong NEXT = new AtomicLong(1);

    public AttachedNode newNode() { return new AttachedNode(NEXT.getAndIncrement()); }
}
