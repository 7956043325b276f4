/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electronic_components.inductor;

import com.george_vi.electroenergetics.devices.device.TwoTerminalDevice;
import com.george_vi.electroenergetics.foundation.electrical_properties.InductorProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** An inductor of {@link #INDUCTANCE}, keeping its current. */
public class InductorDevice extends TwoTerminalDevice {
    public static final double INDUCTANCE = 1.0;

    public InductorDevice(BlockPos pos) { super(pos, new InductorProperties(INDUCTANCE)); }

    public InductorProperties inductor() { return (InductorProperties) properties; }

    @Override public void write(CompoundTag tag) { tag.putDouble("Current", inductor().lastCurrent); }

    @Override public void read(CompoundTag tag) { inductor().lastCurrent = tag.getDouble("Current"); }
}
