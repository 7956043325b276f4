/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation.electrical_properties;

import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;

/**
 * A diode conducting from node1 to node2, {@code I = Is (exp(V / Vt) - 1)}, linearised each substep at its last
 * voltage (limited to {@link #MAX_VOLTAGE} so one step cannot overflow), beside a small leakage conductance.
 */
public class DiodeProperties extends MicroTickingElectricalProperties {
    public static final double SATURATION_CURRENT = 1e-12, THERMAL_VOLTAGE = 0.02585, MAX_VOLTAGE = 0.9, LEAKAGE = 1e-9;
    public double lastVoltage;

    @Override
    public void tick(double[] voltages, int step, int total, int node1, int node2) {
        double v = Math.min(lastVoltage, MAX_VOLTAGE);
        double exp = Math.exp(v / THERMAL_VOLTAGE);
        double conductance = SATURATION_CURRENT / THERMAL_VOLTAGE * exp + LEAKAGE;
        double current = SATURATION_CURRENT * (exp - 1) + LEAKAGE * v;
        resistance = 1.0 / conductance;
        currentSource = conductance * v - current;
    }

    @Override
    public void afterTick(double[] voltages, int node1, int node2, int step, int total) {
        lastVoltage = voltage(voltages, node1, node2, step, total);
    }
}
