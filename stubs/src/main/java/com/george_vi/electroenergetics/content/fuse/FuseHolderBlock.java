/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.fuse;

import java.util.Map;

import com.george_vi.electroenergetics.content.fuse.fuse_held.FuseHoldable;
import com.george_vi.electroenergetics.devices.device.DevicesSavedData;
import com.george_vi.electroenergetics.foundation.device.DeviceGeometry;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A fuse holder between nodes 0 and 1; a click works what it holds (a held switch toggles). */
public class FuseHolderBlock extends ElectricalDeviceBlock<FuseHolderDevice> {
    @Override
    public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) { return DeviceGeometry.TWO_NODES; }

    @Override
    public FuseHolderDevice createDevice(BlockPos pos, BlockState state) { return new FuseHolderDevice(pos); }

    @Override
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                           InteractionHand hand, BlockHitResult hitResult) {
        if (!(level instanceof ServerLevel server) || !(DevicesSavedData.load(server).get(pos) instanceof FuseHolderDevice holder))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        Pair<FuseHoldable, CompoundTag> held = holder.getHeld();
        if (held == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!held.getFirst().interact(held.getSecond(), stack, level, pos)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        holder.changed();
        DevicesSavedData.load(server).setDirty();
        return ItemInteractionResult.SUCCESS;
    }
}
