/*
 * Sealed, closed set of element parameter records, each validated in its compact constructor
 * through ApiValidation. Transformer and the two controlled sources name extra nodes by key, but
 * only the key format is checked here. CircuitDescription later verifies that those keys are
 * declared nodes of the same device.
 */
package org.zalmeren.wwpg.api;

/** Closed set of supported electrical element models. */
public sealed interface ElectricalModel {
    /** Idealized resistor. */
    record Resistor(double resistanceOhms) implements ElectricalModel {
        /**
         * The resistance must be at least 1e-12 ohms, so a zero-ohm short cannot be expressed with
         * this model.
         */
        public Resistor {
            ApiValidation.positive(resistanceOhms, "resistanceOhms");
        }
    }

    /** Ideal single-pole contact with a resistance when closed. */
    record Switch(boolean closed, double onResistanceOhms) implements ElectricalModel {
        /**
         * The on-resistance is validated even when closed is false, so an open switch still needs
         * a positive value.
         */
        public Switch {
            ApiValidation.positive(onResistanceOhms, "onResistanceOhms");
        }
    }

    /** Constant ideal voltage between positive and negative nodes. */
    record VoltageSource(double voltageVolts) implements ElectricalModel {
        public VoltageSource {
            ApiValidation.finite(voltageVolts, "voltageVolts");
        }
    }

    /** Constant ideal current source. */
    record CurrentSource(double currentAmps) implements ElectricalModel {
        public CurrentSource {
            ApiValidation.finite(currentAmps, "currentAmps");
        }
    }

    /** Sinusoidal voltage source with peak amplitude, frequency, phase and DC offset. */
    record AcVoltageSource(double peakVoltageVolts, double frequencyHertz, double phaseRadians,
                           double offsetVoltageVolts) implements ElectricalModel {
        public AcVoltageSource {
            // A zero peak or zero frequency is accepted here. The phase and offset may be any
            // finite value, negative included.
            ApiValidation.nonnegative(peakVoltageVolts, "peakVoltageVolts");
            ApiValidation.nonnegative(frequencyHertz, "frequencyHertz");
            ApiValidation.finite(phaseRadians, "phaseRadians");
            ApiValidation.finite(offsetVoltageVolts, "offsetVoltageVolts");
        }
    }

    /** Ideal capacitor with an initial voltage. */
    record Capacitor(double capacitanceFarads, double initialVoltageVolts) implements ElectricalModel {
        public Capacitor {
            ApiValidation.positive(capacitanceFarads, "capacitanceFarads");
            ApiValidation.finite(initialVoltageVolts, "initialVoltageVolts");
        }
    }

    /** Ideal inductor with an initial current. */
    record Inductor(double inductanceHenries, double initialCurrentAmps) implements ElectricalModel {
        public Inductor {
            ApiValidation.positive(inductanceHenries, "inductanceHenries");
            ApiValidation.finite(initialCurrentAmps, "initialCurrentAmps");
        }
    }

    /** Shockley diode with series resistance. */
    record Diode(double saturationCurrentAmps, double seriesResistanceOhms,
                 double temperatureCelsius, double idealityFactor) implements ElectricalModel {
        public Diode {
            // A custom 1e-30 floor applies here because positive() has a 1e-12 floor and would
            // reject, for example, 1e-14, which passes this check.
            ApiValidation.finite(saturationCurrentAmps, "saturationCurrentAmps");
            if (saturationCurrentAmps < 1.0e-30) {
                throw new IllegalArgumentException("saturationCurrentAmps must be at least 1e-30");
            }
            ApiValidation.positive(seriesResistanceOhms, "seriesResistanceOhms");
            ApiValidation.finite(temperatureCelsius, "temperatureCelsius");
            // Absolute zero itself, -273.15, is rejected along with anything colder.
            if (temperatureCelsius <= -273.15) {
                throw new IllegalArgumentException("temperatureCelsius must be above absolute zero");
            }
            ApiValidation.positive(idealityFactor, "idealityFactor");
        }
    }

    /** Ideal transformer between the element's nodes and a secondary node pair. */
    record Transformer(String secondaryPositiveNode, String secondaryNegativeNode,
                       double ratio) implements ElectricalModel {
        public Transformer {
            ApiValidation.key(secondaryPositiveNode, "secondaryPositiveNode");
            ApiValidation.key(secondaryNegativeNode, "secondaryNegativeNode");
            // Mirrors Element's rule that a pair of endpoints must be two distinct keys.
            if (secondaryPositiveNode.equals(secondaryNegativeNode)) {
                throw new IllegalArgumentException("transformer secondary nodes must differ");
            }
            ApiValidation.finite(ratio, "transformer ratio");
            // The sign is free, so a ratio of -2 passes. Magnitudes below 1e-12 or above 1e12
            // fail, for example 0 or 1e13.
            if (Math.abs(ratio) < 1.0e-12 || Math.abs(ratio) > 1.0e12) {
                throw new IllegalArgumentException("transformer ratio magnitude must be 1e-12..1e12");
            }
        }
    }

    /** Ideal voltage source controlled by the voltage between two control nodes. */
    record ControlledVoltageSource(String controlPositiveNode, String controlNegativeNode,
                                   double gain) implements ElectricalModel {
        public ControlledVoltageSource {
            // Unlike element and transformer endpoints, the two control keys may be equal; only
            // their format is checked.
            ApiValidation.key(controlPositiveNode, "controlPositiveNode");
            ApiValidation.key(controlNegativeNode, "controlNegativeNode");
            ApiValidation.finite(gain, "gain");
        }
    }

    /** Ideal current source controlled by the voltage between two control nodes. */
    record ControlledCurrentSource(String controlPositiveNode, String controlNegativeNode,
                                   double transconductanceSiemens) implements ElectricalModel {
        public ControlledCurrentSource {
            ApiValidation.key(controlPositiveNode, "controlPositiveNode");
            ApiValidation.key(controlNegativeNode, "controlNegativeNode");
            ApiValidation.finite(transconductanceSiemens, "transconductanceSiemens");
        }
    }
}
