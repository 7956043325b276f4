package org.zalmeren.wwpg.api.cee;

/** Restores previously saved provider state. */
@FunctionalInterface
public interface CeeStateCheckpoint {
    /**
     * Shared no-op checkpoint that static adapters return by default.
     */
    CeeStateCheckpoint NONE = () -> {
    };

    void restore();
}
