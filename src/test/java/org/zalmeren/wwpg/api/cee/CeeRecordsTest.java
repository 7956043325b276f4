/*
 * Checks the CEE adapter records. Substep contexts and results index substeps from zero within a
 * bounded total. Electrical parameters allow a voltage only with the ideal-source flag and invert
 * by sign. A dynamic adapter without its own checkpoint is refused.
 */
package org.zalmeren.wwpg.api.cee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules of the records that CEE property adapters get and give. */
class CeeRecordsTest {
    private static void refused(String message, Runnable build) {
        Throwable thrown = assertThrows(IllegalArgumentException.class, build::run);
        assertTrue(thrown.getMessage().contains(message), thrown.getMessage());
    }

    @Test
    void substepSchedulesAreZeroBasedAndBounded() {
        // Substep 3 of 4 is the last valid index in 0..totalSubsteps-1.
        assertEquals(3, new CeeSubstepContext(1.0, 3, 4, 0.0125).substep());
        // Substep 4 of 4 is one past the end, and the result record applies the same range to -1.
        refused("substep must be 0..totalSubsteps-1", () -> new CeeSubstepContext(0, 4, 4, 0.0125));
        refused("substep must be 0..totalSubsteps-1", () -> new CeeSubstepResult(0, 0, -1, 4, 0.0125));
        // 4097 is over the 1..4096 limit.
        refused("totalSubsteps must be 1..4096", () -> new CeeSubstepContext(0, 0, 4097, 0.0125));
        refused("substepSeconds must be finite", () -> new CeeSubstepContext(0, 0, 4, Double.NaN));
        // A zero length is refused by its own rule, apart from the finite check.
        refused("substepSeconds must be positive", () -> new CeeSubstepContext(0, 0, 4, 0));
        refused("previousVoltageVolts must be finite", () -> new CeeSubstepContext(Double.NEGATIVE_INFINITY, 0, 4, 0.0125));
    }

    @Test
    void parametersNeedAnIdealSourceForAVoltage() {
        CeeElectricalParameters source = new CeeElectricalParameters(1.0, 0.5, 12.0, true);
        // Inverting flips the sign of the second and third values, 0.5 to -0.5 and 12 to -12. It
        // keeps the conductance and the flag.
        assertEquals(new CeeElectricalParameters(1.0, -0.5, -12.0, true), source.inverted());
        // A nonzero voltage without the ideal-source flag is refused.
        refused("requires idealVoltageSource=true", () -> new CeeElectricalParameters(1.0, 0, 12.0, false));
        refused("conductanceSiemens must be nonnegative", () -> new CeeElectricalParameters(-1.0, 0, 0, false));
        // 1e16 is refused under the finite rule, so that check also bounds the size of a value.
        refused("must be finite", () -> new CeeElectricalParameters(1e16, 0, 0, false));
    }

    @Test
    void dynamicAdaptersMustCheckpoint() {
        // The adapter declares itself dynamic but keeps the inherited checkpoint, which throws
        // IllegalStateException here even for a null argument.
        CeePropertyAdapter<com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties> adapter =
                new CeePropertyAdapter<>() {
                    @Override public CeeElectricalParameters prepare(
                            com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties properties) {
                        return new CeeElectricalParameters(0, 0, 0, false);
                    }

                    @Override public boolean dynamic() { return true; }
                };
        assertThrows(IllegalStateException.class, () -> adapter.checkpoint(null));
    }
}
