/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation.nodes;

import java.util.Comparator;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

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

    /** The point of the wire (straight from node1 to node2) nearest the position: 0 at node1, 1 at node2. */
    public double nearestPoint(Level level, Vec3 position) {
        Vec3 a = node1.getPosition(level), span = node2.getPosition(level).subtract(a);
        double length = span.lengthSqr();
        return length == 0 ? 0 : Math.max(0, Math.min(1, position.subtract(a).dot(span) / length));
    }

    public Vec3 pointAt(Level level, double point) {
        Vec3 a = node1.getPosition(level);
        return a.add(node2.getPosition(level).subtract(a).scale(point));
    }

    @Override
    public int compareTo(InWorldNodeConnection other) { return ORDER.compare(this, other); }
}
