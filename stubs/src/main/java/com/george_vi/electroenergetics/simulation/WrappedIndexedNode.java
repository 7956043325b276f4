/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation;

import com.george_vi.electroenergetics.foundation.nodes.Node;

/** A node of a built circuit with its ordinal, its index in {@link CircuitBuilder#allNodes()}. */
public final class WrappedIndexedNode {
    public final Node node;
    public final int ordinal;

    public WrappedIndexedNode(Node node, int ordinal) {
        this.node = node;
        this.ordinal = ordinal;
    }
}
