/*
 * Stops a server-side wire item use when an API terminal involved is reported blocked by
 * ApiTerminals. That terminal can be at the clicked block, or at either block endpoint already
 * stored in the item's connection data. The player then gets the "wwpg.device.loading" action-bar
 * message, and the use returns interruptFalse without running the original useOn body. Sneaking,
 * off-hand use, client-side calls and items that are not wires are left to the original.
 */
package org.zalmeren.wwpg.mixin;

import dev.architectury.event.EventResult;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.zalmeren.wwpg.extension.ApiTerminals;
import org.patryk3211.powergrid.collections.ModdedDataComponents;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.IWire;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.WireConnection;
import org.patryk3211.powergrid.electricity.wire.WireItem;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WireItem.class, remap = false)
public abstract class PgWireItemReadinessMixin {
    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private static void wwpg$apiReadiness(Player player, InteractionHand hand, BlockPos pos, Direction direction, CallbackInfoReturnable<EventResult> cir) {
        if (player == null || player.isShiftKeyDown() || hand != InteractionHand.MAIN_HAND || !(player.level() instanceof ServerLevel level)) return;
        ItemStack stack = player.getMainHandItem();
        if (!IWire.isWire(level, stack.getItem())) return;
        // With no connection data both endpoints stay null, so only the clicked position is
        // checked.
        WireConnection connection = stack.get(ModdedDataComponents.CONNECTION_DATA.get());
        IWireEndpoint selected = connection == null ? null : connection.endpoint();
        IWireEndpoint half = connection == null ? null : connection.half();
        // The use is refused if any of the three checks finds a blocked terminal. For example, if
        // the clicked block is ready but the selected endpoint sits on a blocked terminal, the
        // second clause fails and the message path runs.
        if (!ApiTerminals.blockedWireEndpoint(level, pos) && !(selected instanceof BlockWireEndpoint s && ApiTerminals.blockedWireEndpoint(level, s.getPos())) && !(half instanceof BlockWireEndpoint h && ApiTerminals.blockedWireEndpoint(level, h.getPos()))) return;
        // The true argument shows the message on the action bar rather than in chat.
        player.displayClientMessage(Component.translatable("wwpg.device.loading"), true);
        cir.setReturnValue(EventResult.interruptFalse());
    }
}
