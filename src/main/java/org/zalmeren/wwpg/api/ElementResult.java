/*
 * Measurement record whose every field must be finite with magnitude at most 1e15. The mean power
 * and energy may be negative.
 */
package org.zalmeren.wwpg.api;

/** Last, mean and RMS measurements for one element. */
public record ElementResult(double lastVoltageVolts, double meanVoltageVolts, double rmsVoltageVolts,
                            double lastCurrentAmps, double meanCurrentAmps, double rmsCurrentAmps,
                            double meanPowerWatts, double energyJoules) {
    public ElementResult {
        ApiValidation.finite(lastVoltageVolts, "lastVoltageVolts");
        ApiValidation.finite(meanVoltageVolts, "meanVoltageVolts");
        // The RMS values are additionally required to be nonnegative, so -0.5 throws while the
        // last and mean values may be negative.
        ApiValidation.nonnegative(rmsVoltageVolts, "rmsVoltageVolts");
        ApiValidation.finite(lastCurrentAmps, "lastCurrentAmps");
        ApiValidation.finite(meanCurrentAmps, "meanCurrentAmps");
        ApiValidation.nonnegative(rmsCurrentAmps, "rmsCurrentAmps");
        ApiValidation.finite(meanPowerWatts, "meanPowerWatts");
        ApiValidation.finite(energyJoules, "energyJoules");
    }
}
