/*
 * Generates setters for a PN junction wire's reverse saturation current and series resistance.
 * @Mutable lets these fields be assigned after construction even if they are declared final.
 */
package org.zalmeren.wwpg.mixin;

import org.patryk3211.powergrid.electricity.sim.special.PNJunctionWire;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = PNJunctionWire.class, remap = false)
public interface PnJunctionParametersAccessor {
    @Accessor("reverseSaturationCurrent") @Mutable
    void wwpg$setSaturationCurrent(double value);

    @Accessor("seriesResistance") @Mutable
    void wwpg$setSeriesResistance(double value);
}
