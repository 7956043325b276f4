/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation.electrical_properties;

import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;

/**
 * A rechargeable battery: its nominal voltage behind an internal resistance while it holds charge, none when
 * empty. Current into node1 charges it, up to its capacity (coulombs).
 */
public class AccumulatorProperties extends MicroTickingElectricalProperties {
    public final double nominalVoltage, internalResistance, capacity;
    public double storedCharge;

    public AccumulatorProperties(double nominalVoltage, double internalResistance, double capacity) {
        this.nominalVoltage = nominalVoltage;
        this.internalResistance = internalResistance;
        this.capacity = capacity;
        isForcedVoltageSource = true;
    }

    @Override
    public void tick(double[] voltages, int step, int total, int node1, int node2) {
        resistance = internalResistance;
        voltageSource = storedCharge > 0 ? nominalVoltage : 0.0;
    }

    @Override
    public void afterTick(double[] voltages, int node1, int node2, int step, int total) {
        double current = current(voltage(voltages, node1, node2, step, total));
        storedCharge = Math.max(0.0, Math.min(capacity, storedCharge + current * seconds(total)));
    }
}
