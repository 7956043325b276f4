/*
 * Replaces the connection step of BundledWireItem.useOn. The injection runs just before CEE first
 * computes a cable node and, in most cases, sets a result, which cancels the rest of CEE's method.
 * On the server it re-reads the first termination and rejects stale, identical, already connected
 * or overlong links. It then creates any missing nodes, connects a duplex wire, clears the
 * selection and charges the player. Only when the player, the selection or the clicked termination
 * block is missing does it return without a result, leaving CEE's code to continue.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.CEEDataComponents;
import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.CEEWireTypes;
import com.george_vi.electroenergetics.config.CEEConfigs;
import com.george_vi.electroenergetics.content.bundled_wire.BundledWireItem;
import com.george_vi.electroenergetics.content.bundled_wire.BundledWireNodeConfigurator;
import com.george_vi.electroenergetics.content.bundled_wire.BundledWireTerminationBlock;
import com.george_vi.electroenergetics.content.bundled_wire.BundledWireTerminationState;
import com.george_vi.electroenergetics.events.datagen.CEEAdvancements;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.simulation.WireType;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import com.simibubi.create.AllSoundEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

import org.zalmeren.wwpg.wiring.Terminals;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Connects a duplex cable between two bundled-wire terminations after
 * checking that the stored selection still matches the world.
 */
@Mixin(value = BundledWireItem.class, remap = false)
public abstract class BundledWireItemMixin {
    @Inject(
            method = "useOn",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/george_vi/electroenergetics/content"
                            + "/bundled_wire/BundledWireNodeConfigurator;"
                            + "getCableNodeFor(Lnet/minecraft/core/BlockPos;ZZ)"
                            + "Lcom/george_vi/electroenergetics/foundation/"
                            + "nodes/InWorldNode;",
                    ordinal = 0),
            cancellable = true)
    private void wwpg$connectCable(UseOnContext context,
                                   CallbackInfoReturnable<InteractionResult> returned) {
        // On the client nothing is done, and reporting SUCCESS cancels CEE's code there as well.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            returned.setReturnValue(InteractionResult.SUCCESS);
            return;
        }
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();
        BundledWireTerminationState selection = stack.get(
                CEEDataComponents.SELECTED_WIRE_TERMINATION);
        BlockPos clickedPos = context.getClickedPos();
        BlockState clickedState = level.getBlockState(clickedPos);
        // Returning without a value leaves the callback uncancelled, so CEE's own handling runs
        // for these cases.
        if (player == null || selection == null
                || !(clickedState.getBlock()
                instanceof BundledWireTerminationBlock second)) {
            return;
        }

        // The selection stores a position, roll and flip. The block at that position is re-read,
        // each of these must still match, and both terminations must share a wire type.
        BlockState initialState = Terminals.loadedState(level, selection.pos());
        if (!(initialState.getBlock()
                instanceof BundledWireTerminationBlock first)
                || first.wireType != second.wireType
                || initialState.getValue(BundledWireTerminationBlock.ROLL)
                != selection.roll()
                || initialState.getValue(BundledWireTerminationBlock.FLIP)
                != selection.flip()) {
            // Clearing the stale selection forces the player to pick the first termination again
            // instead of retrying the same mismatch.
            stack.remove(CEEDataComponents.SELECTED_WIRE_TERMINATION);
            player.displayClientMessage(Component.literal(
                    "The selected duplex termination changed or is unloaded. "
                            + "Select it again."), true);
            returned.setReturnValue(InteractionResult.FAIL);
            return;
        }

        InWorldNode node1 = BundledWireNodeConfigurator.getCableNodeFor(
                selection.pos(), selection.roll(), selection.flip());
        InWorldNode node2 = BundledWireNodeConfigurator.getCableNodeFor(
                clickedPos,
                clickedState.getValue(BundledWireTerminationBlock.ROLL),
                clickedState.getValue(BundledWireTerminationBlock.FLIP));
        InfrastructureSavedData infrastructure =
                InfrastructureSavedData.load(level);
        // Distance is measured between the nodes' source positions. Ends 3 and 4 blocks apart on
        // two axes are 5 apart, which is rejected only if the duplex maximum length is below 5.
        boolean invalid = node1.equals(node2)
                || infrastructure.isConnected(node1, node2)
                || Math.sqrt(node1.sourcePos().distSqr(node2.sourcePos()))
                > CEEWireTypes.DUPLEX.get().getMaxLength();
        if (invalid) {
            AllSoundEvents.DENY.playOnServer(level, clickedPos);
            returned.setReturnValue(InteractionResult.FAIL);
            return;
        }

        // Nodes are created for both terminations before the existence check, so the link fails
        // only if creation did not produce them.
        first.ensureNodesExist(level, selection.pos(), initialState);
        second.ensureNodesExist(level, clickedPos, clickedState);
        if (!infrastructure.hasNode(node1)
                || !infrastructure.hasNode(node2)) {
            returned.setReturnValue(InteractionResult.FAIL);
            return;
        }
        infrastructure.connect(
                node1, node2, CEEWireTypes.DUPLEX.get());
        CEEAdvancements.CONNECT_WIRES.awardTo(player);
        AllSoundEvents.WRENCH_REMOVE.playOnServer(level, clickedPos);
        stack.remove(CEEDataComponents.SELECTED_WIRE_TERMINATION);
        // Creative players keep the spool. Others lose one item and, unless the alternate
        // placement setting is on, get an empty spool back.
        if (!player.isCreative()) {
            stack.shrink(1);
            if (!CEEConfigs.server().alternateWirePlacement.get()) {
                player.getInventory().placeItemBackInInventory(
                        CEEItems.EMPTY_SPOOL.asStack());
            }
        }
        returned.setReturnValue(InteractionResult.SUCCESS);
    }
}
