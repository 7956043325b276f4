/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation.nodes;

import java.util.Comparator;

/** A wire between two nodes, either way round: the ends are kept in order, so (a, b) equals (b, a). */
public record InWorldNodeConnection(InWorldNode node1, InWorldNode node2) implements Comparable<InWorldNodeConnection> {
    private static final Comparator<InWorldNodeConnection> ORDER = Comparator
            .comparing(InWorldNodeConnection::node1).thenComparing(InWorldNodeConnection::node2);

    public InWorldNodeConnection {
        if (node1.compareTo(node2) > 0) {
            InWorldNode first = node2;
            node2 = node1;
            node1 = first;
        }
    }

    @Override
    public int compareTo(InWorldNodeConnection other) { return ORDER.compare(this, other); }
}
