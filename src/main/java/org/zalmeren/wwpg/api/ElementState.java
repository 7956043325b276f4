/*
 * Sealed holder for reactive element state; each record only checks that its one value is finite
 * and at most 1e15 in magnitude.
 */
package org.zalmeren.wwpg.api;

/** Continuous state of reactive electrical elements. */
public sealed interface ElementState permits ElementState.Capacitor, ElementState.Inductor {
    record Capacitor(double voltageVolts) implements ElementState {
        public Capacitor {
            ApiValidation.finite(voltageVolts, "capacitor voltageVolts");
        }
    }

    record Inductor(double currentAmps) implements ElementState {
        public Inductor {
            ApiValidation.finite(currentAmps, "inductor currentAmps");
        }
    }
}
