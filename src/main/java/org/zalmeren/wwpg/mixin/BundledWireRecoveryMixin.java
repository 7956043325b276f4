/*
 * Overrides two WireType lookups for the duplex type only, so a removed duplex cable yields a
 * duplex spool and insulated wire. Every other wire type falls through to CEE's own methods.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.CEEWireTypes;
import com.george_vi.electroenergetics.simulation.WireType;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes a recovered duplex yield a duplex spool and insulated wire drops. */
@Mixin(value = WireType.class, remap = false)
public abstract class BundledWireRecoveryMixin {
    @Inject(method = "getSpooledItem", at = @At("HEAD"), cancellable = true)
    private void wwpg$spool(
            CallbackInfoReturnable<Item> returned) {
        // Compares identity against the registered duplex instance. Leaving the value unset lets
        // the original method run.
        if ((Object) this == CEEWireTypes.DUPLEX.get()) {
            returned.setReturnValue(CEEItems.DUPLEX_WIRE_SPOOL.get());
        }
    }

    /**
     * Uses the same identity check as the spool hook, applied to the drop lookup.
     */
    @Inject(method = "getDrops", at = @At("HEAD"), cancellable = true)
    private void wwpg$strands(CallbackInfoReturnable<Item> returned) {
        if ((Object) this == CEEWireTypes.DUPLEX.get()) {
            returned.setReturnValue(CEEItems.INSULATED_WIRE.get());
        }
    }
}
