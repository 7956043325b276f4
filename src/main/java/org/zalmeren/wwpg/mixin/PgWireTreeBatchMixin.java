/*
 * Intercepts the four-argument makeTransmissionLine overload of WorldNetworks, which builds an
 * ElectricWire for two endpoints of a wire entity under a part id. WireTreeBatch.attach is asked
 * first with the same arguments. When it returns a part, that part becomes the result and the
 * original body is skipped.
 */
package org.zalmeren.wwpg.mixin;

import org.zalmeren.wwpg.experimental.WireTreeBatch;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.BaseWireEntity;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WorldNetworks.class, remap = false)
public abstract class PgWireTreeBatchMixin {
    @Inject(method = "makeTransmissionLine(Lorg/patryk3211/powergrid/electricity/wire/IWireEndpoint;Lorg/patryk3211/powergrid/electricity/wire/IWireEndpoint;Lorg/patryk3211/powergrid/electricity/wire/BaseWireEntity;Lorg/patryk3211/powergrid/electricity/WorldNetworks$PartId;)Lorg/patryk3211/powergrid/electricity/sim/ElectricWire;", at = @At("HEAD"), cancellable = true)
    private void wwpg$restorePart(IWireEndpoint first, IWireEndpoint second, BaseWireEntity wire, WorldNetworks.PartId id, CallbackInfoReturnable<ElectricWire> cir) {
        TransmissionLinePart part = WireTreeBatch.attach((WorldNetworks) (Object) this, first, second, wire, id);
        // When attach returns null, the return value is left unset and the original method builds
        // the wire as usual.
        if (part != null) cir.setReturnValue(part);
    }
}
