/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.infrastructure;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.foundation.nodes.Node;
import com.george_vi.electroenergetics.simulation.SimulationResults;

/**
 * Wires overheat: a wire carrying more than its type's current rating for {@link #BURN_TICKS} ticks in a row burns
 * through and is removed (with its drops). A wire back within its rating cools at once; a current that is not a
 * number is not within it.
 */
public class WireLifetimeModule {
    public static final int BURN_TICKS = 20;
    private final InfrastructureSavedData sd;
    private final Map<ConnectionEntry, Integer> overheated = new IdentityHashMap<>();

    WireLifetimeModule(InfrastructureSavedData sd) { this.sd = sd; }

    public void finishSimulation(SimulationResults results) {
        List<InWorldNodeConnection> burnt = new ArrayList<>();
        Map<ConnectionEntry, Integer> still = new IdentityHashMap<>();
        for (Map.Entry<InWorldNodeConnection, ConnectionEntry> wire : sd.wireSimulationState.getAllConnections()) {
            ConnectionEntry entry = wire.getValue();
            if (entry.wireData.wireType().isBundled()) continue;
            Node first = entry.cuts.isEmpty() ? wire.getKey().node2() : entry.cuts.getFirst().node();
            double current = Math.abs(results.getCurrentThrough(wire.getKey().node1(), first));
            if (current <= entry.wireData.wireType().getMaxCurrent()) continue;
            int ticks = overheated.getOrDefault(entry, 0) + 1;
            if (ticks >= BURN_TICKS) burnt.add(wire.getKey());
            else still.put(entry, ticks);
        }
        overheated.clear();
        overheated.putAll(still);
        for (InWorldNodeConnection connection : burnt) sd.removeAndDropConnection(connection);
    }

    /** How many ticks in a row the wire has been over its rating. */
    public int overheatTicks(ConnectionEntry entry) { return overheated.getOrDefault(entry, 0); }
}
