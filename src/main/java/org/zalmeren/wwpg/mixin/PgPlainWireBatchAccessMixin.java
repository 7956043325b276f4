/*
 * Adds to every electric wire the per-wire half of the plain-wire batch. Any node flip or network
 * change drops the cached batch of the networks involved. The wire also offers a method that adds
 * its resistive power into the tick-averaged aggregate. It returns false after running the wire's
 * own postMicroTick when the wire is not a plain positive finite conductance.
 */
package org.zalmeren.wwpg.mixin;

import org.zalmeren.wwpg.experimental.PlainWireBatch;
import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractElectricWire.class, remap = false)
public abstract class PgPlainWireBatchAccessMixin implements PlainWireBatch.WireAccess
{
    @Shadow protected double aggregatePower;
    @Shadow protected int tickCount;
    @Shadow protected ElectricalNetwork network;

    /**
     * At HEAD, network is still the previous owner, so that network's cached batch is dropped.
     */
    @Inject(method = {"flipNodes", "setNetwork"}, at = @At("HEAD"))
    private void wwpg$invalidateOldOwner(CallbackInfo ci) { PlainWireBatch.invalidate(network); }

    /**
     * At RETURN, network holds the newly assigned owner, whose batch is dropped too.
     */
    @Inject(method = "setNetwork", at = @At("RETURN"))
    private void wwpg$invalidateNewOwner(CallbackInfo ci) { PlainWireBatch.invalidate(network); }

    @Override
    public boolean wwpg$accumulateResistivePower(double voltage)
    {
        AbstractElectricWire wire = (AbstractElectricWire) (Object) this;
        double conductance = wire.conductance();
        if (!Double.isFinite(conductance) || conductance <= 0) {
            // Not a plain resistive contribution; fall back to the wire's own finalization.
            wire.postMicroTick();
            return false;
        }

        // The multiplication order matches PgPlainWirePowerMixin, which matters for the bit-exact
        // check below.
        double power = voltage * conductance * voltage;
        // Each call adds the power divided by the tick count: for example a voltage of 2 and a
        // conductance of 0.5 give power 2, and with tickCount 4 the aggregate grows by 0.5.
        double next = aggregatePower + power / tickCount;
        if (PlainWireBatch.VERIFY) {
            double scalar = wire.internalPower();
            double expected = aggregatePower + scalar / tickCount;
            // Comparing raw bits rather than values means even a last-bit rounding difference, or
            // differing NaN or signed-zero patterns, throws.
            if (Double.doubleToRawLongBits(power) != Double.doubleToRawLongBits(scalar)
                    || Double.doubleToRawLongBits(next) != Double.doubleToRawLongBits(expected))
                throw new IllegalStateException(
                        "Experimental plain-wire batch differs from scalar PG power");
        }
        // The aggregate is written only after verification passes, so a failed check leaves it
        // untouched.
        aggregatePower = next;
        return true;
    }
}
