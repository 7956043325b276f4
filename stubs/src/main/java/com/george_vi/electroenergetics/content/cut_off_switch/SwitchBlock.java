/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.cut_off_switch;

import java.util.Map;

import com.george_vi.electroenergetics.foundation.device.DeviceGeometry;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A switch block between nodes 0 and 1: placed closed or open; a click toggles it (a momentary one closes). */
public abstract class SwitchBlock extends ElectricalDeviceBlock<SwitchDevice> {
    private final boolean closedWhenPlaced;
    private final int holdTicks;

    protected SwitchBlock(boolean closedWhenPlaced, int holdTicks) {
        this.closedWhenPlaced = closedWhenPlaced;
        this.holdTicks = holdTicks;
    }

    @Override
    public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) { return DeviceGeometry.TWO_NODES; }

    @Override
    public SwitchDevice createDevice(BlockPos pos, BlockState state) { return new SwitchDevice(pos, closedWhenPlaced, holdTicks); }

    protected ItemInteractionResult operate(Level level, BlockPos pos) {
        return SwitchBlocks.operate(level, pos, SwitchDevice.class,
                device -> device.setClosed(holdTicks > 0 || !device.isClosed()));
    }
}
