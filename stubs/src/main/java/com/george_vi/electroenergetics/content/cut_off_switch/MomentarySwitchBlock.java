/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.cut_off_switch;

import java.util.Map;

import com.george_vi.electroenergetics.content.cut_off_switch.SwitchBlocks;
import com.george_vi.electroenergetics.content.cut_off_switch.SwitchDevice;
import com.george_vi.electroenergetics.foundation.device.DeviceGeometry;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A momentary switch: open; a click closes it for {@link #HOLD_TICKS} ticks. */
public class MomentarySwitchBlock extends ElectricalDeviceBlock<SwitchDevice> {
    public static final int HOLD_TICKS = 10;

    @Override
    public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) { return DeviceGeometry.TWO_NODES; }

    @Override
    public SwitchDevice createDevice(BlockPos pos, BlockState state) { return new SwitchDevice(pos, false, HOLD_TICKS); }

    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                           InteractionHand hand, BlockHitResult hitResult) {
        return SwitchBlocks.operate(level, pos, SwitchDevice.class, device -> device.setClosed(true));
    }
}
