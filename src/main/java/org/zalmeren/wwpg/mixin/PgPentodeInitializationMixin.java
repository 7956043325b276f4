/*
 * Reports pentode wires that are newly joining a network to PentodeInitialization. The check runs
 * at the start of addWire, before the wire is moved.
 */
package org.zalmeren.wwpg.mixin;

import org.zalmeren.wwpg.bridge.PentodeInitialization;
import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.special.PentodeWire;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ElectricalNetwork.class, remap = false)
public abstract class PgPentodeInitializationMixin
{
    @Inject(method = "addWire", at = @At("HEAD"))
    private void wwpg$trackFreshTube(AbstractElectricWire wire, CallbackInfo ci)
    {
        ElectricalNetwork network = (ElectricalNetwork) (Object) this;
        // The wire's current network is compared with this one before addWire changes it, so a
        // tube re-added to the network that already owns it is not reported again.
        if (wire instanceof PentodeWire tube && wire.getNetwork() != network)
            PentodeInitialization.added(network, tube);
    }
}
