/*
 * Tells an adapter, before one substep, the previous voltage, the zero-based substep index, the
 * total substep count and the substep length. The schedule check is shared with CeeSubstepResult,
 * so both records accept the same ranges.
 */
package org.zalmeren.wwpg.api.cee;

/** Information supplied to a CEE adapter before one substep. */
public record CeeSubstepContext(
        double previousVoltageVolts,
        int substep,
        int totalSubsteps,
        double substepSeconds) {
    public CeeSubstepContext {
        CeeElectricalParameters.requireFinite(previousVoltageVolts, "previousVoltageVolts");
        validateSchedule(substep, totalSubsteps, substepSeconds);
    }

    /**
     * substep is zero-based, so with totalSubsteps 4 the valid values are 0..3. substepSeconds
     * must first pass the finite, at-most-1e15 check and then lie in (0, 1]; for example, 0.0125
     * passes and 0 throws.
     */
    static void validateSchedule(int substep, int totalSubsteps, double substepSeconds) {
        if (totalSubsteps < 1 || totalSubsteps > 4096 || substep < 0 || substep >= totalSubsteps) {
            throw new IllegalArgumentException("substep must be 0..totalSubsteps-1 and totalSubsteps must be 1..4096");
        }
        CeeElectricalParameters.requireFinite(substepSeconds, "substepSeconds");
        if (substepSeconds <= 0.0 || substepSeconds > 1.0) {
            throw new IllegalArgumentException("substepSeconds must be positive and at most 1 simulated second");
        }
    }
}
