/*
 * Hooks the start of each block state's removal and, on the server, tells ApiTerminals that a
 * registered electrical provider block has gone from that position, before the vanilla removal
 * logic runs.
 */
package org.zalmeren.wwpg.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.zalmeren.wwpg.api.neoforge.ElectricalProviders;
import org.zalmeren.wwpg.extension.ApiTerminals;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Retires an API device when its block is replaced by a different block. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class ApiDeviceRemovalMixin {
    @Inject(method = "onRemove", at = @At("HEAD"))
    private void wwpg$retireApiOwner(Level level, BlockPos position,
                                     BlockState replacement, boolean moving,
                                     CallbackInfo callback) {
        // The mixin targets BlockStateBase, so the double cast yields the BlockState being
        // removed.
        BlockState removed = (BlockState) (Object) this;
        // Blocks are compared rather than states, so a property-only change, where the same block
        // stays in place with a new state, is ignored.
        if (level instanceof ServerLevel serverLevel
                && removed.getBlock() != replacement.getBlock()
                && ElectricalProviders.registeredBlocks()
                .contains(removed.getBlock())) {
            ApiTerminals.ownerRemoved(serverLevel, position, removed);
        }
    }
}
