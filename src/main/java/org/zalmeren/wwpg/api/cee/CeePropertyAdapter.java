package org.zalmeren.wwpg.api.cee;

import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

/**
 * Translates one concrete CEE electrical-properties implementation for the grid.
 * A dynamic adapter must override {@link #checkpoint}.
 */
public interface CeePropertyAdapter<T extends ElectricalProperties> {
    /** Returns the electrical parameters for the given properties. */
    CeeElectricalParameters prepare(T properties);

    /** Enables a mandatory state checkpoint for time-varying provider state. */
    default boolean dynamic() {
        return false;
    }

    /** @throws IllegalStateException when a dynamic provider fails to provide a checkpoint. */
    default CeeStateCheckpoint checkpoint(T properties) {
        // An adapter that reports dynamic() without overriding this fails here, so it cannot fall
        // back to a restore that does nothing.
        if (dynamic()) {
            throw new IllegalStateException("A dynamic CEE adapter must implement checkpoint");
        }
        // Static adapters get a checkpoint whose restore does nothing.
        return CeeStateCheckpoint.NONE;
    }

    /** Optional hook before a substep. */
    default void beforeSubstep(T properties, CeeSubstepContext context) {
    }

    /** Optional hook after a substep. */
    default void afterSubstep(T properties, CeeSubstepResult result) {
    }
}
