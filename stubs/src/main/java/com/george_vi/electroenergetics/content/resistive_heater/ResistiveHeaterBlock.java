/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.resistive_heater;

import java.util.Map;

import com.george_vi.electroenergetics.devices.device.TwoTerminalDevice;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;
import com.george_vi.electroenergetics.foundation.device.DeviceGeometry;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A resistive heater: {@link #RESISTANCE} between nodes 0 and 1. */
public class ResistiveHeaterBlock extends ElectricalDeviceBlock<TwoTerminalDevice> {
    public static final double RESISTANCE = 10.0;

    @Override
    public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) { return DeviceGeometry.TWO_NODES; }

    @Override
    public TwoTerminalDevice createDevice(BlockPos pos, BlockState state) { return new TwoTerminalDevice(pos, new ElectricalProperties(RESISTANCE, 0.0, 0.0)); }
}
