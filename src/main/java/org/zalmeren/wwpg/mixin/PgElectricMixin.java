/*
 * Routes PowerGrid's electric lookup and wire connection through this mod's terminals. Every getAt
 * call is answered by Terminals.electric, so the original lookup never runs. On a server,
 * makeConnection fails with a loading message when either endpoint is a block position that
 * ApiTerminals reports as blocked. Otherwise the original connection code runs.
 */
package org.zalmeren.wwpg.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.zalmeren.wwpg.extension.ApiTerminals;
import org.zalmeren.wwpg.wiring.Terminals;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = IElectric.class, remap = false)
public interface PgElectricMixin {
    @Inject(method = "getAt", at = @At("HEAD"), cancellable = true)
    private static void wwpg$ceeTerminals(Level level, BlockPos pos, CallbackInfoReturnable<IElectric> cir) {
        // Setting a return value at the head cancels the original, so a null from Terminals is
        // returned as-is.
        cir.setReturnValue(Terminals.electric(level, pos));
    }

    @Inject(method = "makeConnection", at = @At("HEAD"), cancellable = true)
    private static void wwpg$apiConnectionReadiness(
        Level level,
        IWireEndpoint first,
        IWireEndpoint second,
        UseOnContext context,
        CallbackInfoReturnable<InteractionResult> cir
    ) {
        // Only block endpoints on a server level are checked; entity endpoints and client calls
        // are never blocked here.
        if (level instanceof final ServerLevel serverLevel
            && ((first instanceof final BlockWireEndpoint firstBlock
            && ApiTerminals.blockedWireEndpoint(serverLevel, firstBlock.getPos()))
            || (second instanceof final BlockWireEndpoint secondBlock
            && ApiTerminals.blockedWireEndpoint(serverLevel, secondBlock.getPos())))) {
            // The player gets the loading message and the attempt returns FAIL without reaching
            // the original connection code.
            IElectric.sendMessage(context, Component.translatable("wwpg.device.loading"));
            cir.setReturnValue(InteractionResult.FAIL);
        }
    }
}
