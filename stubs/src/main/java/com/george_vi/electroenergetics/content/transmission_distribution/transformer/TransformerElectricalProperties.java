/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.transmission_distribution.transformer;

import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;

/**
 * One winding of an ideal transformer, coupled to the other through the last substep: the secondary is a source of
 * ratio times the primary's last voltage behind {@link #SECONDARY_RESISTANCE}; the primary draws ratio times the
 * secondary's last output current, beside its magnetising resistance {@link #MAGNETISING_RESISTANCE}.
 */
public class TransformerElectricalProperties extends MicroTickingElectricalProperties {
    public static final double SECONDARY_RESISTANCE = 0.01, MAGNETISING_RESISTANCE = 1e4;
    private final TransformerDevice device;
    private final boolean primary;
    /** Primary voltage (node 0 to 1), or secondary current out of node 2, of the last accepted substep. */
    public double lastValue;

    TransformerElectricalProperties(TransformerDevice device, boolean primary) {
        this.device = device;
        this.primary = primary;
        isForcedVoltageSource = !primary;
    }

    private TransformerElectricalProperties other() { return primary ? device.secondary : device.primary; }

    @Override
    public void tick(double[] voltages, int step, int total, int node1, int node2) {
        if (primary) {
            resistance = MAGNETISING_RESISTANCE;
            currentSource = -device.ratio * other().lastValue;
        } else {
            resistance = SECONDARY_RESISTANCE;
            voltageSource = device.ratio * other().lastValue;
        }
    }

    @Override
    public void afterTick(double[] voltages, int node1, int node2, int step, int total) {
        double voltage = voltage(voltages, node1, node2, step, total);
        lastValue = primary ? voltage : -current(voltage);
    }
}
