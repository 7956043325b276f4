/*
 * Replaces each wire's voltage-to-ground reading in WireElectrocutionModule.finishSimulation when
 * the results are BridgeSimulationResults. A wire whose ends and cut nodes are all available
 * reports the live value and records it, with the game time, in the connection's hazard history.
 * If some of those nodes are only initializing, the wire reuses the hazard recorded earlier.
 * Otherwise it reports zero and its history is cleared. Any other result type passes through to
 * the original call.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.foundation.nodes.Node;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.infrastructure.ConnectionEntry;
import com.george_vi.electroenergetics.simulation.infrastructure.WireElectrocutionModule;

import net.minecraft.server.level.ServerLevel;

import org.zalmeren.wwpg.bridge.BridgeSimulationResults;
import org.zalmeren.wwpg.bridge.Bridges;
import org.zalmeren.wwpg.bridge.ContactHazardHistory;
import org.zalmeren.wwpg.bridge.WorldBridge;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = WireElectrocutionModule.class, remap = false)
public abstract class WireElectrocutionAvailabilityMixin {
    /**
     * Supplies the game time used to stamp recorded hazards and selects the world bridge.
     */
    @Shadow @Final private ServerLevel level;

    @Redirect(method = "finishSimulation", at = @At(value = "INVOKE", target =
            "Lcom/george_vi/electroenergetics/simulation/infrastructure/ConnectionEntry;getWireVoltageToGround(Lcom/george_vi/electroenergetics/simulation/SimulationResults;Lcom/george_vi/electroenergetics/foundation/nodes/Node;Lcom/george_vi/electroenergetics/foundation/nodes/Node;)D"))
    private double wwpg$wireHazard(ConnectionEntry connection, SimulationResults results,
                                   Node first, Node second) {
        if (!(results instanceof BridgeSimulationResults availability))
            return connection.getWireVoltageToGround(results, first, second);

        // The connection itself serves as the hazard history, so each wire keeps its own last
        // value.
        ContactHazardHistory history = (ContactHazardHistory) connection;
        long tick = level.getGameTime();
        // A null cuts list means the wire has no cut nodes to check, so only its two ends must be
        // available.
        if (availability.available(first, second)
                && (connection.cuts == null || connection.cuts.stream()
                .allMatch(node -> availability.available(node.node())))) {
            double hazard = connection.getWireVoltageToGround(results, first, second);
            history.wwpg$recordHazard(hazard, tick);
            return hazard;
        }

        WorldBridge bridge = Bridges.get(level);
        // Availability is tested first for each end and each cut node, so initializingContact is
        // only asked about nodes that are not available.
        boolean initializing = (availability.available(first) || bridge.initializingContact(results, first))
                && (availability.available(second) || bridge.initializingContact(results, second))
                && (connection.cuts == null || connection.cuts.stream().allMatch(node ->
                availability.available(node.node()) || bridge.initializingContact(results, node.node())));
        if (initializing) {
            double previous = history.wwpg$initializingHazard(tick);
            // A non-finite previous value is treated as no usable history, so control falls
            // through to clearing and zero.
            if (Double.isFinite(previous)) {
                return previous;
            }
        }
        // Clearing means a wire that drops out cannot later replay an old hazard when it next
        // counts as initializing.
        history.wwpg$clearHazard();
        return 0;
    }
}
