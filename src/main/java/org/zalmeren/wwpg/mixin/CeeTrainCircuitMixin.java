/*
 * Alters how CatenaryModule builds its circuit and finishes simulation for trains and pantograph
 * contacts. In buildCircuit, a non-finite lastVoltage is read as 0.0. The first removeCut call is
 * made a no-op, and the second createCut call first asks this level's Bridges to move the
 * pantograph's existing cut, falling back to remove-then-create only when that yields null. Every
 * relocateCut call there is reported to Bridges before it runs. In finishSimulation, the train
 * collection is narrowed to those TrainDimensions.owns for the module's own dimension.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.content.railway_electrification.pantograph.TrainPantographEntry;
import com.george_vi.electroenergetics.foundation.nodes.AttachedNode;
import com.george_vi.electroenergetics.simulation.infrastructure.CatenaryModule;
import com.george_vi.electroenergetics.simulation.infrastructure.ConnectionEntry;
import com.george_vi.electroenergetics.simulation.infrastructure.WireSimulationState;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.trains.entity.Train;

import java.util.Collection;

import net.minecraft.server.level.ServerLevel;

import org.zalmeren.wwpg.bridge.Bridges;
import org.zalmeren.wwpg.bridge.TrainDimensions;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = CatenaryModule.class, remap = false)
abstract class CeeTrainCircuitMixin {
    /**
     * The module's server level is used both to select the per-level Bridges and to match trains
     * to its dimension.
     */
    @Shadow @Final
    private ServerLevel level;

    @ModifyExpressionValue(
        method = "buildCircuit",
        at = @At(
            value = "FIELD",
            target = "Lcom/george_vi/electroenergetics/content/railway_electrification/ElectricTrainData;lastVoltage:D"
        )
    )
    private double wwpg$unavailableIsNotALoadCoefficient(double voltage) {
        // NaN or an infinite voltage becomes 0.0, while a finite value such as 230.0 passes
        // through unchanged.
        return Double.isFinite(voltage) ? voltage : 0.0;
    }

    @ModifyExpressionValue(
        method = "finishSimulation",
        at = @At(value = "INVOKE", target = "Ljava/util/Map;values()Ljava/util/Collection;")
    )
    private Collection<Train> wwpg$onlyOwningDimension(Collection<Train> trains) {
        // The filtered list replaces the Map.values() result at that call, so the rest of
        // finishSimulation sees only trains owned by this level's dimension. Stream.toList returns
        // an unmodifiable list.
        return trains.stream().filter(train -> TrainDimensions.owns(train, level.dimension())).toList();
    }

    /**
     * The handler never calls original, so this removeCut does not run at all. The ordinals tie it
     * to the first removeCut and the second createCut in buildCircuit, and the pairing breaks if
     * those call orders change.
     */
    @WrapOperation(
        method = "buildCircuit",
        at = @At(
            value = "INVOKE",
            ordinal = 0,
            target = "Lcom/george_vi/electroenergetics/simulation/infrastructure/WireSimulationState;removeCut(Lcom/george_vi/electroenergetics/simulation/infrastructure/WireSimulationState$WireCutHandle;Lcom/george_vi/electroenergetics/foundation/nodes/AttachedNode;)V"
        )
    )
    private void wwpg$deferHandoverRemoval(
        WireSimulationState state, WireSimulationState.WireCutHandle handle,
        AttachedNode node, Operation<Void> original
    ) {
        // The cut is removed in wwpg$moveExistingContact, only when it could not be moved.
    }

    @WrapOperation(
        method = "buildCircuit",
        at = @At(
            value = "INVOKE",
            ordinal = 1,
            target = "Lcom/george_vi/electroenergetics/simulation/infrastructure/WireSimulationState;createCut(Lcom/george_vi/electroenergetics/simulation/infrastructure/WireSimulationState$WireCutHandle;Lcom/george_vi/electroenergetics/simulation/infrastructure/ConnectionEntry;F)Lcom/george_vi/electroenergetics/foundation/nodes/AttachedNode;"
        )
    )
    private AttachedNode wwpg$moveExistingContact(
        WireSimulationState state, WireSimulationState.WireCutHandle handle,
        ConnectionEntry target, float point,
        Operation<AttachedNode> original,
        @Local TrainPantographEntry pantograph
    ) {
        // The pantograph's node and current connection are the source, and the createCut target
        // and point are the destination. A non-null result is returned as if createCut had made
        // it.
        var moved = Bridges.get(level).moveCatenaryCut(
            state, handle, pantograph.node, pantograph.onConnection, target, point);
        if (moved != null) return moved;

        // Fallback: it performs the removal skipped at ordinal 0, so the old cut is gone before
        // original createCut adds the new one.
        state.removeCut(handle, pantograph.node);
        return original.call(state, handle, target, point);
    }

    @WrapOperation(
        method = "buildCircuit",
        at = @At(
            value = "INVOKE",
            target = "Lcom/george_vi/electroenergetics/simulation/infrastructure/WireSimulationState;relocateCut(Lcom/george_vi/electroenergetics/simulation/infrastructure/WireSimulationState$WireCutHandle;Lcom/george_vi/electroenergetics/foundation/nodes/AttachedNode;F)V"
        )
    )
    private void wwpg$retainAdjacentContactOrder(
        WireSimulationState state, WireSimulationState.WireCutHandle handle,
        AttachedNode node, float point, Operation<Void> original,
        @Local TrainPantographEntry pantograph
    ) {
        // Reports the pantograph's connection, node and new point before the original relocation
        // runs.
        Bridges.get(level).noteCatenaryRelocation(pantograph.onConnection, node, point);
        original.call(state, handle, node, point);
    }
}
