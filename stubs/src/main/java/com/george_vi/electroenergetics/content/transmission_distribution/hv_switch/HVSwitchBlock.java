/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.transmission_distribution.hv_switch;

import com.george_vi.electroenergetics.content.cut_off_switch.SwitchBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A high-voltage disconnector between nodes 0 and 1, open when placed; a click toggles it. */
public class HVSwitchBlock extends SwitchBlock {
    public HVSwitchBlock() { super(false, 0); }

    @Override
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                           InteractionHand hand, BlockHitResult hitResult) {
        return operate(level, pos);
    }
}
