package org.zalmeren.wwpg.api.cee;

/**
 * Provider-neutral representation of one CEE {@code ElectricalProperties} object.
 * A nonzero external voltage must explicitly request an ideal voltage source.
 */
public record CeeElectricalParameters(
        double conductanceSiemens,
        double currentSourceAmps,
        double voltageSourceVolts,
        boolean idealVoltageSource) {
    public CeeElectricalParameters {
        requireFinite(conductanceSiemens, "conductanceSiemens");
        requireFinite(currentSourceAmps, "currentSourceAmps");
        requireFinite(voltageSourceVolts, "voltageSourceVolts");
        if (conductanceSiemens < 0.0) {
            throw new IllegalArgumentException("conductanceSiemens must be nonnegative");
        }
        // Zero voltage needs no flag, so a pure conductance or current source stays non-ideal.
        if (voltageSourceVolts != 0.0 && !idealVoltageSource) {
            throw new IllegalArgumentException("nonzero CEE voltageSourceVolts requires idealVoltageSource=true");
        }
    }

    /** Returns the same parameters with current and voltage sources reversed. */
    public CeeElectricalParameters inverted() {
        // Conductance keeps its sign because it cannot be negative. Negating 0.0 gives -0.0, which
        // still equals 0.0 and passes the voltage check.
        return new CeeElectricalParameters(
                conductanceSiemens, -currentSourceAmps, -voltageSourceVolts, idealVoltageSource);
    }

    static void requireFinite(double value, String field) {
        // Rejects NaN, infinities and magnitudes above 1e15; the bound also applies to
        // conductance.
        if (!Double.isFinite(value) || Math.abs(value) > 1.0e15) {
            throw new IllegalArgumentException(field + " must be finite and have magnitude at most 1e15: " + value);
        }
    }
}
