/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electronic_components.capacitor;

import com.george_vi.electroenergetics.devices.device.TwoTerminalDevice;
import com.george_vi.electroenergetics.foundation.electrical_properties.CapacitorProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** A capacitor of {@link #CAPACITANCE}, keeping its voltage. */
public class CapacitorDevice extends TwoTerminalDevice {
    public static final double CAPACITANCE = 1e-3;

    public CapacitorDevice(BlockPos pos) { super(pos, new CapacitorProperties(CAPACITANCE)); }

    public CapacitorProperties capacitor() { return (CapacitorProperties) properties; }

    @Override public void write(CompoundTag tag) { tag.putDouble("Voltage", capacitor().lastVoltage); }

    @Override public void read(CompoundTag tag) { capacitor().lastVoltage = tag.getDouble("Voltage"); }
}
