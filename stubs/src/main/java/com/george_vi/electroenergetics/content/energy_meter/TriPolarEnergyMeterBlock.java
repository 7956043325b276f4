/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.energy_meter;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A three-phase energy meter, phase k in at node 2k and out at node 2k+1. A click resets its count. */
public class TriPolarEnergyMeterBlock extends EnergyMeterBlock {
    public TriPolarEnergyMeterBlock() {
        super(3, Map.of(0, new Vec3(0.25, 1.0, 0.2), 1, new Vec3(0.75, 1.0, 0.2), 2, new Vec3(0.25, 1.0, 0.5),
                3, new Vec3(0.75, 1.0, 0.5), 4, new Vec3(0.25, 1.0, 0.8), 5, new Vec3(0.75, 1.0, 0.8)));
    }

    @Override
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                           InteractionHand hand, BlockHitResult hitResult) {
        return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
    }
}
