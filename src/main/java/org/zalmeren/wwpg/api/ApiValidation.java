/*
 * Static checks that the API records call from their compact constructors. Each method returns its
 * argument unchanged when it passes, so a caller can check and use a value in one expression, as
 * DeviceResults does with detail. A failed check throws IllegalArgumentException, or
 * NullPointerException with the field name as the message for a null string.
 */
package org.zalmeren.wwpg.api;

import java.util.Objects;

/** Shared validation for the public electrical API. */
final class ApiValidation {
    private ApiValidation() {
    }

    static String key(String value, String field) {
        Objects.requireNonNull(value, field);
        // The regex needs at least one character, so an empty key fails here. For example
        // "a:b/c-1" passes, while "A" or "a b" fails.
        if (value.length() > 128 || !value.matches("[a-z0-9_.:/-]+")) {
            throw new IllegalArgumentException(field
                    + " must be a stable lowercase key (1..128 characters): " + abbreviated(value));
        }
        return value;
    }

    static String resourceId(String value, String field) {
        Objects.requireNonNull(value, field);
        // Exactly one colon is allowed, between a namespace without '/' and a path that may
        // contain '/'. So "ns:path/x" passes, while "path" or "a:b:c" fails.
        if (value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(field
                    + " must be a namespaced lowercase ID: " + abbreviated(value));
        }
        return value;
    }

    static double finite(double value, String field) {
        // NaN, both infinities and any magnitude above 1e15 are rejected, so 1e16 or -1e16 throws.
        if (!Double.isFinite(value) || Math.abs(value) > 1.0e15) {
            throw new IllegalArgumentException(field + " must be finite and have magnitude at most 1e15: " + value);
        }
        return value;
    }

    static double positive(double value, String field) {
        finite(value, field);
        // The floor is 1e-12 rather than zero, so 0, negatives and tiny values such as 1e-13 all
        // fail.
        if (value < 1.0e-12) {
            throw new IllegalArgumentException(field + " must be at least 1e-12: " + value);
        }
        return value;
    }

    static double nonnegative(double value, String field) {
        finite(value, field);
        if (value < 0.0) {
            throw new IllegalArgumentException(field + " must be nonnegative: " + value);
        }
        return value;
    }

    static String detail(String value) {
        Objects.requireNonNull(value, "detail");
        if (value.length() > 1024) {
            throw new IllegalArgumentException("detail must contain at most 1024 characters");
        }
        return value;
    }

    private static String abbreviated(String value) {
        // Caps the echoed input at 160 characters plus "..." so an oversized value does not bloat
        // the exception message.
        return value.length() <= 160 ? value : value.substring(0, 160) + "...";
    }
}
