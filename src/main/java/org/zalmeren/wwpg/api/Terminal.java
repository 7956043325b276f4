/*
 * Describes one terminal of a device by key, numeric ID, local position and click radius. The
 * constructor rejects a null position, an ID outside 0..MAX_TERMINAL_ID, and a radius that is not
 * positive or is above 2 blocks.
 */
package org.zalmeren.wwpg.api;

import java.util.Objects;

/** One terminal exposed by a device. */
public record Terminal(String key, int nativeId, LocalPoint position, double hitRadius) {
    public Terminal {
        ApiValidation.key(key, "terminal key");
        Objects.requireNonNull(position, "terminal position");
        // Both bounds are inclusive, so IDs 0 and 4095 are accepted and 4096 throws.
        if (nativeId < 0 || nativeId > WWPGApi.MAX_TERMINAL_ID) throw new IllegalArgumentException("terminal " + key + " nativeId must be 0..4095");
        ApiValidation.positive(hitRadius, "terminal " + key + " hitRadius");
        if (hitRadius > 2.0) throw new IllegalArgumentException("terminal " + key + " hitRadius must be at most 2 blocks");
    }
}
