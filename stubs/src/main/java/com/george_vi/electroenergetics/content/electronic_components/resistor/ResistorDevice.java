/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electronic_components.resistor;

import com.george_vi.electroenergetics.devices.device.TwoTerminalDevice;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** A resistor, {@link #DEFAULT_RESISTANCE} until set. */
public class ResistorDevice extends TwoTerminalDevice {
    public static final double DEFAULT_RESISTANCE = 100.0;

    public ResistorDevice(BlockPos pos) { super(pos, new ElectricalProperties(DEFAULT_RESISTANCE, 0.0, 0.0)); }

    public double getResistance() { return properties.resistance; }

    public void setResistance(double ohms) { properties.resistance = ohms; }

    @Override public void write(CompoundTag tag) { tag.putDouble("Resistance", properties.resistance); }

    @Override public void read(CompoundTag tag) { properties.resistance = tag.getDouble("Resistance"); }
}
