package org.zalmeren.wwpg.mixin;

import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Checks every coupled node of a wire before its conductance is updated.
 * A leaf node skips the update; a node that is no longer at its index in the
 * network marks the network dirty and skips the update.
 */
@Mixin(value = ElectricalNetwork.class, remap = false)
public abstract class CoupledNodeConductanceMixin {
    @Inject(method = "updateConductance", at = @At("HEAD"), cancellable = true)
    private void wwpg$validateAllCoupledNodes(
            AbstractElectricWire wire, double resistance, CallbackInfo ci) {
        ElectricalNetwork network = (ElectricalNetwork) (Object) this;
        // A network already marked dirty is left alone and the update goes ahead.
        if (network.isDirty()) {
            return;
        }
        for (IElectricNode node : wire.coupledNodes()) {
            if (network.isLeaf(node)) {
                ci.cancel();
                return;
            }
            // Null coupled nodes are skipped.
            if (node == null) {
                continue;
            }
            int index = node.getIndex();
            // A node outside the range, or one whose slot now holds another node, is stale. The
            // network is marked dirty and this update is dropped.
            if (index < 0 || index >= network.size()
                    || network.getNodes().get(index) != node) {
                network.setDirty();
                ci.cancel();
                return;
            }
        }
    }
}
