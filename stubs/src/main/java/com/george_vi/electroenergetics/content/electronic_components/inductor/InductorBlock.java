/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electronic_components.inductor;

import java.util.Map;

import com.george_vi.electroenergetics.foundation.device.DeviceGeometry;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** An inductor between nodes 0 and 1. */
public class InductorBlock extends ElectricalDeviceBlock<InductorDevice> {
    @Override
    public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) { return DeviceGeometry.TWO_NODES; }

    @Override
    public InductorDevice createDevice(BlockPos pos, BlockState state) { return new InductorDevice(pos); }
}
