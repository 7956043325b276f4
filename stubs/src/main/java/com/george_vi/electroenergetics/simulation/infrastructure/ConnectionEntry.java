/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.infrastructure;

import java.util.ArrayList;
import java.util.List;

import com.george_vi.electroenergetics.foundation.nodes.Node;
import com.george_vi.electroenergetics.simulation.SimulationResults;

/** A wire in the infrastructure: its data and the cuts on it, ordered by their point along the wire. */
public class ConnectionEntry {
    public final WireData wireData;
    public final List<WireSimulationState.CutWireEntry> cuts = new ArrayList<>();

    public ConnectionEntry(WireData wireData) { this.wireData = wireData; }

    /** The highest voltage (magnitude, to the circuit's reference) along the wire: at its ends and its cuts. */
    public double getWireVoltageToGround(SimulationResults results, Node node1, Node node2) {
        double voltage = Math.max(Math.abs(results.getVoltageAt(node1)), Math.abs(results.getVoltageAt(node2)));
        for (WireSimulationState.CutWireEntry cut : cuts)
            voltage = Math.max(voltage, Math.abs(results.getVoltageAt(cut.node())));
        return voltage;
    }
}
