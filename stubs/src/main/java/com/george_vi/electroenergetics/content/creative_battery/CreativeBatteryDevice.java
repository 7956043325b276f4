/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.creative_battery;

import com.george_vi.electroenergetics.devices.device.TwoTerminalDevice;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** A DC voltage source, node 0 positive, behind {@link #INTERNAL_RESISTANCE}; {@link #DEFAULT_VOLTAGE} until set. */
public class CreativeBatteryDevice extends TwoTerminalDevice {
    public static final double DEFAULT_VOLTAGE = 24.0, INTERNAL_RESISTANCE = 0.01;

    public CreativeBatteryDevice(BlockPos pos) {
        super(pos, new ElectricalProperties(INTERNAL_RESISTANCE, 0.0, DEFAULT_VOLTAGE));
    }

    public double getVoltage() { return properties.voltageSource; }

    public void setVoltage(double volts) { properties.voltageSource = volts; }

    @Override public void write(CompoundTag tag) { tag.putDouble("Voltage", properties.voltageSource); }

    @Override public void read(CompoundTag tag) { properties.voltageSource = tag.getDouble("Voltage"); }
}
