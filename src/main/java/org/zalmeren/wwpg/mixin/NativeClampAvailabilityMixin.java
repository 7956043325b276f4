/*
 * Intercepts ClampMeterItem.setMetering. NaN or infinite currents set the shared ammeter overlay
 * to NaN and cancel the method, while finite values reach CEE's setter untouched.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.client.ElectricPropertiesOverlay;
import com.george_vi.electroenergetics.content.clamp_meter.ClampMeterItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Shows a non-finite clamp meter current as unavailable. */
@Mixin(value = ClampMeterItem.class, remap = false)
public abstract class NativeClampAvailabilityMixin {
    @Inject(method = "setMetering", at = @At("HEAD"), cancellable = true)
    private void wwpg$unavailableCurrent(float current, CallbackInfo ci) {
        if (!Float.isFinite(current)) {
            // NaN is the only value set here, matching what the PG wire reading passes on for a
            // non-finite current.
            ElectricPropertiesOverlay.INSTANCE.setAmmeter(Float.NaN);
            ci.cancel();
        }
    }
}
