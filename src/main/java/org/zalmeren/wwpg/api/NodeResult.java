/*
 * Carries three voltage readings for one electrical node, each passed through an ApiValidation
 * check in the compact constructor before the record exists.
 */
package org.zalmeren.wwpg.api;

/** Voltages for one electrical node. */
public record NodeResult(double lastVoltageVolts, double meanVoltageVolts, double rmsVoltageVolts) {
    public NodeResult {
        ApiValidation.finite(lastVoltageVolts, "lastVoltageVolts");
        ApiValidation.finite(meanVoltageVolts, "meanVoltageVolts");
        // RMS gets a separate check because a root-mean-square value cannot be negative, while the
        // last and mean voltages may be.
        ApiValidation.nonnegative(rmsVoltageVolts, "rmsVoltageVolts");
    }
}
