package org.zalmeren.wwpg.api;

/** Local ElectricalDevice terminal position, limited to its containing block neighborhood. */
public record LocalPoint(double x, double y, double z) {
    public LocalPoint {
        ApiValidation.finite(x, "terminal x"); ApiValidation.finite(y, "terminal y"); ApiValidation.finite(z, "terminal z");
        // Each axis is bounded on its own, so a corner offset such as (64, 64, 64) is still
        // accepted.
        if (Math.abs(x) > 64.0 || Math.abs(y) > 64.0 || Math.abs(z) > 64.0) {
            throw new IllegalArgumentException("terminal position must be within 64 blocks of its owning block");
        }
    }
}
