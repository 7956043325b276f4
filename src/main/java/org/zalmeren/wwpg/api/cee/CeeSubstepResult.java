/*
 * Reports the voltage and current of one finished substep to an adapter. Voltage and current get
 * the finite, at-most-1e15 check, and the schedule fields get the same checks as in
 * CeeSubstepContext.
 */
package org.zalmeren.wwpg.api.cee;

/** Result supplied to a CEE adapter after one substep. */
public record CeeSubstepResult(
        double voltageVolts,
        double currentAmps,
        int substep,
        int totalSubsteps,
        double substepSeconds) {
    public CeeSubstepResult {
        CeeElectricalParameters.requireFinite(voltageVolts, "voltageVolts");
        CeeElectricalParameters.requireFinite(currentAmps, "currentAmps");
        CeeSubstepContext.validateSchedule(substep, totalSubsteps, substepSeconds);
    }
}
