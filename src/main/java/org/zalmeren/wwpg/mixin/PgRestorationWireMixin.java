/*
 * Zeroes a wire's current, potential difference, power and internal power, and reports it as not
 * converged, while its own network or either endpoint's network is paused. Both hooks check
 * anyPaused first, so the lookup across three networks happens only while some network is paused.
 */
package org.zalmeren.wwpg.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import org.zalmeren.wwpg.bridge.RestorationCoordinator;
import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = AbstractElectricWire.class, remap = false)
public abstract class PgRestorationWireMixin {
    @ModifyReturnValue(method = { "current", "potentialDifference", "power", "internalPower" }, at = @At("RETURN"))
    private double wwpg$clearOutput(double original) {
        if (!RestorationCoordinator.anyPaused()) return original;
        return wwpg$restoring() ? 0D : original;
    }

    @ModifyReturnValue(method = "isConverged", at = @At("RETURN"))
    private boolean wwpg$requireAvailableReading(boolean original) {
        // The result is true only when the original result is true and either nothing is paused or
        // this wire is not restoring.
        return original && (!RestorationCoordinator.anyPaused() || !wwpg$restoring());
    }

    @Unique
    private boolean wwpg$restoring() {
        AbstractElectricWire wire = (AbstractElectricWire) (Object) this;
        // An endpoint node that is null is skipped, so a wire with no endpoints is restoring only
        // if its own network is paused.
        return RestorationCoordinator.paused(wire.getNetwork())
            || wire.getNode1() != null && RestorationCoordinator.paused(wire.getNode1().getNetwork())
            || wire.getNode2() != null && RestorationCoordinator.paused(wire.getNode2().getNetwork());
    }
}
