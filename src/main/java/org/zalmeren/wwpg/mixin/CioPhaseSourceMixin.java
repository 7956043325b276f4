/*
 * Adds checkpoint, restore and substep acceptance to the phase source of an inverter device, a
 * target class that may be absent at runtime. A checkpoint takes a copy of the phase generator's
 * angle, step, peak and voltage, its running sums and sample count, the inherited resistance and
 * source fields, and the terminal array. It returns a lambda that writes all of them back.
 * Accepting a substep writes its voltage into a reused buffer and passes that buffer to afterTick,
 * so a result is fed in one substep at a time.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;

import org.zalmeren.wwpg.api.cee.CeeStateCheckpoint;
import org.zalmeren.wwpg.api.cee.CeeSubstepResult;
import org.zalmeren.wwpg.compat.cio.CioPhaseSourceAccess;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "com.cio.createinteroperable.inverter.cee.InverterDevice$PhaseSource", remap = false)
public abstract class CioPhaseSourceMixin extends MicroTickingElectricalProperties implements CioPhaseSourceAccess {
    @Shadow private double startAngle;
    @Shadow private double step;
    @Shadow private double peak;
    @Shadow private double v;
    @Shadow double sumV2;
    @Shadow double sumI2;
    @Shadow double sumVI;
    @Shadow int samples;
    @Shadow private double[] terminal;

    /**
     * Reused across calls and sized to twice the substep count; it starts empty so the first
     * accepted result always allocates it.
     */
    @Unique
    private double[] wwpg$acceptedVoltages = new double[0];

    @Override
    public CeeStateCheckpoint wwpg$checkpoint() {
        final double startAngle = this.startAngle;
        final double step = this.step;
        final double peak = this.peak;
        final double v = this.v;
        final double sumV2 = this.sumV2;
        final double sumI2 = this.sumI2;
        final double sumVI = this.sumVI;
        final int samples = this.samples;
        final double resistance = this.resistance;
        final double currentSource = this.currentSource;
        final double voltageSource = this.voltageSource;
        final boolean forcedVoltage = this.isForcedVoltageSource;
        final double[] terminal = this.terminal;
        // The values are copied because the restore writes back into the same array object.
        // Restoring the reference and then copying in the contents undoes both a later
        // reassignment of the field and any in-place edits to the array.
        final double[] savedTerminal = terminal.clone();
        return () -> {
            this.startAngle = startAngle;
            this.step = step;
            this.peak = peak;
            this.v = v;
            this.sumV2 = sumV2;
            this.sumI2 = sumI2;
            this.sumVI = sumVI;
            this.samples = samples;
            this.resistance = resistance;
            this.currentSource = currentSource;
            this.voltageSource = voltageSource;
            this.isForcedVoltageSource = forcedVoltage;
            this.terminal = terminal;
            System.arraycopy(savedTerminal, 0, terminal, 0, savedTerminal.length);
        };
    }

    /**
     * The substep index must lie in [0, total), otherwise the writes below throw; a total of zero
     * allocates an empty buffer, and the first write then throws.
     */
    @Override
    public void wwpg$accepted(CeeSubstepResult result) {
        final var total = result.totalSubsteps();
        final var index = result.substep();
        // The buffer is reallocated only when the substep count changes, so values from earlier
        // substeps of the same run stay in place between calls.
        if (wwpg$acceptedVoltages.length != total * 2) {
            wwpg$acceptedVoltages = new double[total * 2];
        }
        // The first half holds voltages by substep and the second half is zeroed at the same
        // offset; with total 4 and index 2 the buffer has length 8 and slots 2 and 6 are written.
        wwpg$acceptedVoltages[index] = result.voltageVolts();
        wwpg$acceptedVoltages[total + index] = 0.0;
        afterTick(wwpg$acceptedVoltages, 0, 1, index, total);
    }
}
