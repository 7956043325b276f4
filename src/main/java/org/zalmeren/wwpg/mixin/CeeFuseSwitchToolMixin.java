/*
 * Keeps terminal tools from toggling a switch held in a FuseHolderBlock. The injection sits just
 * before useItemOn calls FuseHoldable.interact, after the block has already found the holdable and
 * its tag. When that holdable is a FuseHeldSwitch and the stack passes
 * CeeTerminalPicking.isPgTerminalTool, the call returns PASS_TO_DEFAULT_BLOCK_INTERACTION before
 * interact runs. Any other holdable or stack reaches interact as before.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.content.fuse.FuseHolderBlock;
import com.george_vi.electroenergetics.content.fuse.fuse_held.FuseHeldSwitch;
import com.george_vi.electroenergetics.content.fuse.fuse_held.FuseHoldable;
import com.llamalad7.mixinextras.sugar.Local;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.zalmeren.wwpg.wiring.CeeTerminalPicking;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FuseHolderBlock.class, remap = false)
abstract class CeeFuseSwitchToolMixin {
    @Inject(
        method = "useItemOn",
        at = @At(
            value = "INVOKE",
            target = "Lcom/george_vi/electroenergetics/content/fuse/fuse_held/FuseHoldable;interact(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)Z"
        ),
        cancellable = true
    )
    private void wwpg$doNotOperateHeldSwitch(
        ItemStack stack, BlockState state, Level level, BlockPos pos,
        Player player, InteractionHand hand, BlockHitResult hitResult,
        CallbackInfoReturnable<ItemInteractionResult> cir,
        @Local Pair<FuseHoldable, CompoundTag> held
    ) {
        // Only the holdable half of the pair is read; its CompoundTag is ignored. Because the
        // instanceof test comes first, the tool check runs only for switches.
        if (held.getFirst() instanceof FuseHeldSwitch && CeeTerminalPicking.isPgTerminalTool(level, stack)) {
            cir.setReturnValue(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION);
        }
    }
}
