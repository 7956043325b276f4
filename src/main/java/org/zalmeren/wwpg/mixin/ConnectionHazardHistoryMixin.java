/*
 * Gives each connection entry a record of the last hazard voltage and the tick it was seen at.
 * Non-finite voltages are stored as NaN. A lookup returns the voltage only from the recording tick
 * through four ticks later; for a record at tick 100, ticks 100 to 104 return it, while 99 and 105
 * give NaN. Clearing resets only the voltage, and NaN is also what a lookup returns before
 * anything is recorded.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.simulation.infrastructure.ConnectionEntry;

import org.zalmeren.wwpg.bridge.ContactHazardHistory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = ConnectionEntry.class, remap = false)
abstract class ConnectionHazardHistoryMixin implements ContactHazardHistory {
    @Unique
    private double wwpg$lastHazardVoltage = Double.NaN;

    @Unique
    private long wwpg$lastHazardTick;

    @Override
    public void wwpg$recordHazard(final double voltage, final long tick) {
        this.wwpg$lastHazardVoltage = Double.isFinite(voltage) ? voltage : Double.NaN;
        this.wwpg$lastHazardTick = tick;
    }

    @Override
    public double wwpg$initializingHazard(final long tick) {
        final long age = tick - this.wwpg$lastHazardTick;
        return age >= 0L && age <= 4L ? this.wwpg$lastHazardVoltage : Double.NaN;
    }

    @Override
    public void wwpg$clearHazard() {
        this.wwpg$lastHazardVoltage = Double.NaN;
    }
}
