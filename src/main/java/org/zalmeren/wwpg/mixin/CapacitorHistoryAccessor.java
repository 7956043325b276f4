/*
 * Exposes the series capacitor wire's private V field read-only, so its stored voltage can be read
 * from outside.
 */
package org.zalmeren.wwpg.mixin;

import org.patryk3211.powergrid.electricity.sim.special.CRSeriesWire;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = CRSeriesWire.class, remap = false)
public interface CapacitorHistoryAccessor {
    @Accessor("V")
    double wwpg$storedVoltage();
}
