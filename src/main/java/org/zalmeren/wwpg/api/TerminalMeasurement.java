/*
 * Pairs a measurement status with an optional terminal voltage and a detail text, and the
 * constructor keeps the two consistent.
 */
package org.zalmeren.wwpg.api;

import java.util.Objects;
import java.util.OptionalDouble;

/** Voltage measurement of one terminal; the voltage is present only for VALID status. */
public record TerminalMeasurement(MeasurementStatus status, OptionalDouble voltageVolts, String detail) {
    public TerminalMeasurement {
        Objects.requireNonNull(status, "status"); Objects.requireNonNull(voltageVolts, "voltageVolts"); ApiValidation.detail(detail);
        // Status and voltage must agree: VALID needs a voltage, and every other status needs an
        // empty one. For example, NOT_READY with 3.2 V throws, and so does VALID with no voltage.
        if ((status == MeasurementStatus.VALID) != voltageVolts.isPresent()) {
            throw new IllegalArgumentException("only VALID terminal measurements contain voltage");
        }
        voltageVolts.ifPresent(v -> ApiValidation.finite(v, "terminal voltageVolts"));
    }
}
