/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.transmission_distribution.transformer;

import java.util.Map;

import com.george_vi.electroenergetics.foundation.device.DeviceGeometry;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A transformer: primary winding between nodes 0 and 1, secondary between 2 and 3. */
public class TransformerBlock extends ElectricalDeviceBlock<TransformerDevice> {
    @Override
    public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) { return DeviceGeometry.FOUR_NODES; }

    @Override
    public TransformerDevice createDevice(BlockPos pos, BlockState state) { return new TransformerDevice(pos); }
}
