/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation.electrical_properties;

import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;

/** An inductor, by backward Euler: conductance dt/L with a current source that keeps its last current flowing. */
public class InductorProperties extends MicroTickingElectricalProperties {
    public final double inductance;
    /** Current from node1 to node2. */
    public double lastCurrent;

    public InductorProperties(double inductance) { this.inductance = inductance; }

    @Override
    public void tick(double[] voltages, int step, int total, int node1, int node2) {
        resistance = inductance / seconds(total);
        currentSource = -lastCurrent;
    }

    @Override
    public void afterTick(double[] voltages, int node1, int node2, int step, int total) {
        lastCurrent = current(voltage(voltages, node1, node2, step, total));
    }
}
