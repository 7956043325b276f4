/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation.nodes;

/** A pair of nodes taken from node1 towards node2: currents are read this way round. */
public record DirectionalNodeConnection(Node node1, Node node2) {
    public DirectionalNodeConnection reversed() { return new DirectionalNodeConnection(node2, node1); }
}
