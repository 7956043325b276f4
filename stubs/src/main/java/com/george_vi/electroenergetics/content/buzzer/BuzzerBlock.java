/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.buzzer;

import java.util.Map;

import com.george_vi.electroenergetics.foundation.device.DeviceGeometry;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A buzzer between nodes 0 and 1; it carries a {@link BuzzerBlockEntity}. */
public class BuzzerBlock extends ElectricalDeviceBlock<BuzzerDevice> {
    @Override
    public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) { return DeviceGeometry.TWO_NODES; }

    @Override
    public BuzzerDevice createDevice(BlockPos pos, BlockState state) { return new BuzzerDevice(pos); }
}
