/*
 * Extends the wire spool so it can also connect to terminals from the other power mod. The useOn
 * hook refuses clicks while an endpoint is still loading and prepares a node for the endpoint
 * already stored on the spool. For compatible blocks it then picks the closest terminal node and
 * passes it to interactDetachedNode. The interactDetachedNode hook repeats the loading check and
 * rejects two picks that resolve to the same native terminal. It then prepares nodes for both ends
 * before the original method runs. Sneaking players skip both hooks entirely.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.CEEDataComponents;
import com.george_vi.electroenergetics.content.wire_spool.WireSpoolItem;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.zalmeren.wwpg.extension.ApiTerminals;
import org.zalmeren.wwpg.wiring.Terminals;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WireSpoolItem.class, remap = false)
public abstract class WireSpoolMixin {
    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void wwpg$pgSpool(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir) {
        Level level = context.getLevel();
        ItemStack stack = context.getItemInHand();
        // Sneak clicks go straight to the original useOn.
        if (context.getPlayer() != null && context.getPlayer().isShiftKeyDown())
            return;
        var selected = stack.get(CEEDataComponents.SELECTED_NODE);
        // Both the clicked block and the source of the node already stored on the spool are
        // checked, and either one being blocked fails the click with a loading message.
        if (level instanceof ServerLevel server && (ApiTerminals.blockedWireEndpoint(server, context.getClickedPos())
                || selected != null && ApiTerminals.blockedWireEndpoint(server, selected.sourcePos()))) {
            IElectric.sendMessage(context, Component.translatable("wwpg.device.loading"));
            cir.setReturnValue(InteractionResult.FAIL);
            return;
        }
        // This runs for every unblocked server click, before it is known whether the clicked block
        // is compatible.
        if (level instanceof ServerLevel server)
            Terminals.ensurePgNode(server, stack.get(CEEDataComponents.SELECTED_NODE));

        // For blocks that are not compatible, control returns here and the original useOn runs.
        if (Terminals.pgCompatible(level, context.getClickedPos()) == null)
            return;
        if (context.getPlayer() == null)
            return;

        // If no node is found, the result is PASS rather than a fall-through, so the original
        // useOn never handles compatible blocks.
        InWorldNode node = Terminals.closestPg(level, context.getClickedPos(), context.getClickLocation(), 1.5);
        if (node == null) {
            cir.setReturnValue(InteractionResult.PASS);
            return;
        }
        ((WireSpoolItem) (Object) this).interactDetachedNode(node, context.getPlayer(), level, stack);
        cir.setReturnValue(InteractionResult.SUCCESS);
    }

    @Inject(method = "interactDetachedNode", at = @At("HEAD"), cancellable = true)
    private void wwpg$ensurePgNodes(InWorldNode node, Player player, Level level, ItemStack stack,
                                    CallbackInfo ci) {
        if (player.isShiftKeyDown())
            return;
        if (!(level instanceof ServerLevel server))
            return;
        var selected = stack.get(CEEDataComponents.SELECTED_NODE);
        if (node != null && ApiTerminals.blockedWireEndpoint(server, node.sourcePos())
                || selected != null && ApiTerminals.blockedWireEndpoint(server, selected.sourcePos())) {
            player.displayClientMessage(Component.translatable("wwpg.device.loading"), true);
            ci.cancel();
            return;
        }
        // Joining two picks that resolve to one native terminal node is refused before any node is
        // created.
        if (wwpg$sameNativeTerminal(server, selected, node)) {
            player.displayClientMessage(Component.translatable("wwpg.wire.same_terminal"), true);
            ci.cancel();
            return;
        }
        // Nodes for both ends are prepared only after every check has passed, and then the
        // original method continues.
        Terminals.ensurePgNode(server, node);
        Terminals.ensurePgNode(server, selected);
    }

    /**
     * Returns true only when both nodes are present and differ, both ids are non-negative, both
     * source blocks have native terminals, and both endpoints resolve to the very same node
     * object; for example, two ids on one block that map to one OwnedFloatingNode give true.
     */
    private static boolean wwpg$sameNativeTerminal(ServerLevel server, InWorldNode first, InWorldNode second) {
        if (first == null || second == null || first.equals(second)
                || first.id() < 0 || second.id() < 0
                || Terminals.nativePg(server, first.sourcePos()) == null
                || Terminals.nativePg(server, second.sourcePos()) == null)
            return false;
        OwnedFloatingNode firstNode = new BlockWireEndpoint(first.sourcePos(), first.id()).getNode(server);
        return firstNode != null && firstNode == new BlockWireEndpoint(second.sourcePos(), second.id())
                .getNode(server);
    }
}
