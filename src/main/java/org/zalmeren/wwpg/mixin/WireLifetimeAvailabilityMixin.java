/*
 * Narrows the set of wires that WireLifetimeModule.finishSimulation iterates when the results are
 * BridgeSimulationResults and not every node is available. Only wires whose two ends and every cut
 * node are available are kept, so the others are skipped by that pass. In all other cases the
 * original set of connections is returned as is.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.infrastructure.ConnectionEntry;
import com.george_vi.electroenergetics.simulation.infrastructure.WireLifetimeModule;
import com.george_vi.electroenergetics.simulation.infrastructure.WireSimulationState;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.zalmeren.wwpg.bridge.BridgeSimulationResults;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = WireLifetimeModule.class, remap = false)
public abstract class WireLifetimeAvailabilityMixin {
    @Redirect(method = "finishSimulation", at = @At(value = "INVOKE", target =
            "Lcom/george_vi/electroenergetics/simulation/infrastructure/WireSimulationState;getAllConnections()Ljava/util/Set;"))
    private Set<Map.Entry<InWorldNodeConnection, ConnectionEntry>> wwpg$availableWires(
            WireSimulationState state, SimulationResults results) {
        Set<Map.Entry<InWorldNodeConnection, ConnectionEntry>> connections = state.getAllConnections();
        // When allAvailable() is true, the original set is returned without streaming through it.
        if (!(results instanceof BridgeSimulationResults availability) || availability.allAvailable())
            return connections;

        // A new set is built; for example, a wire with both ends available but one unavailable cut
        // node is dropped.
        return connections.stream().filter(entry -> availability.available(
                entry.getKey().node1(), entry.getKey().node2()) && (entry.getValue().cuts == null
                || entry.getValue().cuts.stream().allMatch(node -> availability.available(node.node())))).collect(
                Collectors.toSet());
    }
}
