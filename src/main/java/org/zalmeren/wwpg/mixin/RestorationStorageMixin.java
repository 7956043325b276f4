/*
 * Keeps batteries and FE inverters from updating their stored state by cancelling electricalTick
 * at its head in two cases. The first is when the restoration coordinator reports their position
 * as paused. The second is when any electrical network reached through the block's internal or
 * external nodes has not converged. In every other case, including calls on client levels, the
 * original tick runs unchanged. The pause check comes first, so a paused block is held even when
 * its networks have converged.
 */
package org.zalmeren.wwpg.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.zalmeren.wwpg.bridge.RestorationCoordinator;
import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.ElectricBlockEntity;
import org.patryk3211.powergrid.electricity.battery.BatteryBlockEntity;
import org.patryk3211.powergrid.electricity.febridge.FEInverterBlockEntity;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.INode;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = {BatteryBlockEntity.class, FEInverterBlockEntity.class}, remap = false)
public abstract class RestorationStorageMixin {
    @Inject(method = "electricalTick", at = @At("HEAD"), cancellable = true)
    private void wwpg$holdStoredState(CallbackInfo ci) {
        BlockEntity self = (BlockEntity) (Object) this;
        if (!(self.getLevel() instanceof ServerLevel level))
            return;
        // anyPaused() short-circuits the condition, so pausedAt is only consulted while some pause
        // is active.
        if (RestorationCoordinator.anyPaused() && RestorationCoordinator.pausedAt(level, self.getBlockPos())) {
            ci.cancel();
            return;
        }

        // Skip the storage tick while any attached network has not converged.
        ElectricBehaviour behaviour = ((ElectricBlockEntity) (Object) this).getElectricBehaviour();
        // With no electric behaviour there are no nodes to inspect, so the original tick is
        // allowed to run.
        if (behaviour == null)
            return;
        // Nodes whose network is null are ignored, and the first unconverged network found cancels
        // the tick.
        for (INode node : behaviour.getInternalNodes()) {
            ElectricalNetwork network = node.getNetwork();
            if (network != null && !network.isConverged()) {
                ci.cancel();
                return;
            }
        }
        // External floating nodes get the same check as internal ones, so a single unconverged
        // network on either side is enough to hold the block.
        for (OwnedFloatingNode node : behaviour.getExternalNodes()) {
            ElectricalNetwork network = node.getNetwork();
            if (network != null && !network.isConverged()) {
                ci.cancel();
                return;
            }
        }
    }
}
