/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.infrastructure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.george_vi.electroenergetics.foundation.nodes.DirectionalNodeConnection;
import com.george_vi.electroenergetics.foundation.nodes.Node;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import it.unimi.dsi.fastutil.objects.ObjectDoubleImmutablePair;
import it.unimi.dsi.fastutil.objects.ObjectDoublePair;

/**
 * Turns the wires into the circuit's branches. A wire is one resistor from node1 to node2, split at its cuts into
 * pieces with their share of its resistance. Bundled cables carry nothing themselves. Each piece keeps its
 * properties object while it exists.
 */
public class WireAssemblerModule {
    /** The smallest piece resistance, so a cut at a wire's end is not a short. */
    public static final double MIN_RESISTANCE = 1e-6;
    final InfrastructureSavedData sd;
    private Map<DirectionalNodeConnection, ElectricalProperties> pieces = new HashMap<>();

    WireAssemblerModule(InfrastructureSavedData sd) { this.sd = sd; }

    /** Adds each wire's pieces, with their resistance. */
    public void loadLazyConnections(List<ObjectDoublePair<DirectionalNodeConnection>> lazyNodes) {
        for (var wire : sd.wireSimulationState.getAllConnections()) {
            WireData data = wire.getValue().wireData;
            if (data.wireType().isBundled()) continue;
            Node from = wire.getKey().node1();
            float at = 0f;
            for (WireSimulationState.CutWireEntry cut : wire.getValue().cuts) {
                lazyNodes.add(new ObjectDoubleImmutablePair<>(new DirectionalNodeConnection(from, cut.node()),
                        data.resistance() * (cut.point() - at)));
                from = cut.node();
                at = cut.point();
            }
            lazyNodes.add(new ObjectDoubleImmutablePair<>(new DirectionalNodeConnection(from, wire.getKey().node2()),
                    data.resistance() * (1f - at)));
        }
    }

    public void buildCircuit(CircuitBuilder builder) {
        Map<DirectionalNodeConnection, ElectricalProperties> kept = new HashMap<>();
        for (ObjectDoublePair<DirectionalNodeConnection> piece : sd.wireSimulationState.getLazyConnections()) {
            DirectionalNodeConnection connection = piece.left();
            if (connection.node1().equals(connection.node2()) || kept.containsKey(connection)) continue;
            ElectricalProperties properties = pieces.get(connection);
            if (properties == null) properties = new ElectricalProperties(1.0, 0.0, 0.0);
            properties.resistance = Math.max(MIN_RESISTANCE, piece.rightDouble());
            kept.put(connection, properties);
            builder.addBranch(connection.node1(), connection.node2(), properties, null);
        }
        pieces = kept;
    }
}
