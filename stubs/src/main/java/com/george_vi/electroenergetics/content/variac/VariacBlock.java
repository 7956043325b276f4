/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.variac;

import java.util.Map;

import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A variac: input nodes 0 and 1, output node 2 (against node 1). */
public class VariacBlock extends ElectricalDeviceBlock<VariacDevice> {
    private static final Map<Integer, Vec3> NODES = Map.of(0, new Vec3(0.2, 1.0, 0.5), 1, new Vec3(0.5, 1.0, 0.5), 2, new Vec3(0.8, 1.0, 0.5));

    @Override
    public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) { return NODES; }

    @Override
    public VariacDevice createDevice(BlockPos pos, BlockState state) { return new VariacDevice(pos); }
}
