/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation.electrical_properties;

import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;

/** A capacitor, by backward Euler: conductance C/dt with a current source that holds its last voltage. */
public class CapacitorProperties extends MicroTickingElectricalProperties {
    public final double capacitance;
    public double lastVoltage;

    public CapacitorProperties(double capacitance) { this.capacitance = capacitance; }

    @Override
    public void tick(double[] voltages, int step, int total, int node1, int node2) {
        double conductance = capacitance / seconds(total);
        resistance = 1.0 / conductance;
        currentSource = conductance * lastVoltage;
    }

    @Override
    public void afterTick(double[] voltages, int node1, int node2, int step, int total) {
        lastVoltage = voltage(voltages, node1, node2, step, total);
    }
}
