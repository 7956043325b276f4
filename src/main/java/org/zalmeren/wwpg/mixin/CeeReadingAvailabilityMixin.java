/*
 * Intercepts CEE's voltage and amperage formatting before it starts. NaN and either infinity
 * become the wwpg reading.unavailable translation, while finite values fall through to CEE's
 * formatter.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.foundation.CEELang;

import net.createmod.catnip.lang.LangBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Formats non-finite voltage and current readings as unavailable. */
@Mixin(value = CEELang.class, remap = false)
public abstract class CeeReadingAvailabilityMixin {
    @Inject(method = {"formatVoltage", "formatAmperage"}, at = @At("HEAD"),
            cancellable = true)
    private static void wwpg$unavailableReading(
            double value, CallbackInfoReturnable<LangBuilder> returned) {
        if (!Double.isFinite(value)) {
            // Setting the return value cancels the static method, so CEE never formats the
            // non-finite number.
            returned.setReturnValue(new LangBuilder("wwpg")
                    .translate("reading.unavailable"));
        }
    }
}
