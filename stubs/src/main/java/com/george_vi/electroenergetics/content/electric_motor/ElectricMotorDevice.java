/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electric_motor;

import com.george_vi.electroenergetics.devices.device.TwoTerminalDevice;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.core.BlockPos;

/** A motor's winding between nodes 0 and 1 ({@link #RESISTANCE} ohms); it keeps the voltage across it last tick. */
public class ElectricMotorDevice extends TwoTerminalDevice {
    public static final double RESISTANCE = 10.0;
    private double voltage;

    public ElectricMotorDevice(BlockPos pos) { super(pos, new ElectricalProperties(RESISTANCE, 0.0, 0.0)); }

    public double getVoltage() { return voltage; }

    @Override
    public void finishSimulation(SimulationResults results) { voltage = results.getVoltageAt(node(0), node(1)); }
}
