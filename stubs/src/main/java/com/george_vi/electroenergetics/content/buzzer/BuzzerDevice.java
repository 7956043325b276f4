/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.buzzer;

import com.george_vi.electroenergetics.devices.device.TwoTerminalDevice;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.core.BlockPos;

/** A buzzer between nodes 0 and 1 ({@link #RESISTANCE} ohms); it sounds while more than {@link #THRESHOLD} volts are across it. */
public class BuzzerDevice extends TwoTerminalDevice {
    public static final double RESISTANCE = 100.0, THRESHOLD = 1.0;
    private boolean buzzing;

    public BuzzerDevice(BlockPos pos) { super(pos, new ElectricalProperties(RESISTANCE, 0.0, 0.0)); }

    public boolean isBuzzing() { return buzzing; }

    @Override
    public void finishSimulation(SimulationResults results) {
        buzzing = Math.abs(results.getVoltageAt(node(0), node(1))) > THRESHOLD;
    }
}
