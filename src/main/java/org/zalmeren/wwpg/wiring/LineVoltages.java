package org.zalmeren.wwpg.wiring;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Computes the node voltages along a series line. */
public final class LineVoltages {
    private LineVoltages() {}

    /** A series segment ending at a node, with its resistance. */
    public record Segment<N>(N end, double resistance) {}

    /**
     * Interpolates node voltages linearly by cumulative resistance. The node {@code from} gets
     * exactly {@code supplyVoltage} and {@code to} exactly {@code loadVoltage}; a node reached
     * more than once keeps its first value.
     */
    public static <N> Map<N, Double> sample(List<Segment<N>> segments, N from, N to, double supplyVoltage,
            double loadVoltage, double totalResistance) {
        // Nodes are compared by reference, so equal but distinct node objects get separate
        // entries.
        IdentityHashMap<N, Double> voltages = new IdentityHashMap<>();
        double cumulative = 0;
        for (Segment<N> segment : segments) {
            cumulative += segment.resistance();
            // For example, supply 230, load 220, total 2 and segments of 1 and 1 give 225 at the
            // middle node. A total of 0 makes fraction infinite or NaN.
            double fraction = cumulative / totalResistance;
            voltages.putIfAbsent(segment.end(), supplyVoltage * (1 - fraction)
                    + loadVoltage * fraction);
        }
        // Written last so the endpoints stay exact whatever the loop stored for them.
        voltages.put(from, supplyVoltage);
        voltages.put(to, loadVoltage);
        return voltages;
    }
}
