/*
 * Couples a tick context and a status with an optional NodeResult and a detail text, so a caller
 * always receives a status even when there are no numbers. The unavailable factory is the short
 * path for every non-VALID result.
 */
package org.zalmeren.wwpg.api;

import java.util.Objects;
import java.util.Optional;

/** A mandatory status plus a voltage only when solved data is valid. */
public record VoltageMeasurement(
        TickContext context,
        MeasurementStatus status,
        Optional<NodeResult> voltage,
        String detail) {
    public VoltageMeasurement {
        Objects.requireNonNull(context, "context"); Objects.requireNonNull(status, "status"); Objects.requireNonNull(voltage, "voltage"); ApiValidation.detail(detail);
        // Same rule as for terminal measurements: readings exist exactly when the status is VALID,
        // so a consumer can branch on status alone.
        if ((status == MeasurementStatus.VALID) != voltage.isPresent()) {
            throw new IllegalArgumentException("Only VALID voltage measurements may contain numeric readings");
        }
    }

    /**
     * Rejects VALID up front, so the error names the misuse instead of failing later in the
     * constructor with the more general message.
     */
    public static VoltageMeasurement unavailable(TickContext context, MeasurementStatus status, String detail) {
        if (status == MeasurementStatus.VALID) throw new IllegalArgumentException("Unavailable voltage status cannot be VALID");
        return new VoltageMeasurement(context, status, Optional.empty(), detail);
    }
}
