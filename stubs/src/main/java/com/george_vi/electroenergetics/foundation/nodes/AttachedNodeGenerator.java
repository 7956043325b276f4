/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation.nodes;

/** Hands out a level's attached nodes (cuts, contacts, bodies), each with a number not given out before. */
public class AttachedNodeGenerator {
    private long next = 1;

    public AttachedNode newNode() { return new AttachedNode(next++); }
}
