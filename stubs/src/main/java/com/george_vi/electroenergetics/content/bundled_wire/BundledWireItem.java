/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.bundled_wire;

import com.george_vi.electroenergetics.CEEDataComponents;
import com.george_vi.electroenergetics.CEEWireTypes;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A spool of duplex cable. The first termination clicked is selected; the second is joined to it by a cable between
 * their cable nodes, if the two differ, are not joined yet and are within the cable's reach.
 */
public class BundledWireItem extends Item {
    public BundledWireItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        if (player == null || !(state.getBlock() instanceof BundledWireTerminationBlock clicked)) return InteractionResult.PASS;
        boolean roll = state.getValue(BundledWireTerminationBlock.ROLL), flip = state.getValue(BundledWireTerminationBlock.FLIP);
        BundledWireTerminationState selection = stack.get(CEEDataComponents.SELECTED_WIRE_TERMINATION);
        if (selection == null) {
            stack.set(CEEDataComponents.SELECTED_WIRE_TERMINATION, new BundledWireTerminationState(pos.immutable(), roll, flip));
            player.displayClientMessage(Component.translatable("electroenergetics.wire.node_selected"), true);
            return InteractionResult.SUCCESS;
        }
        InWorldNode first = BundledWireNodeConfigurator.getCableNodeFor(selection.pos(), selection.roll(), selection.flip());
        InWorldNode second = BundledWireNodeConfigurator.getCableNodeFor(pos, roll, flip);
        stack.remove(CEEDataComponents.SELECTED_WIRE_TERMINATION);
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        InfrastructureSavedData infrastructure = InfrastructureSavedData.load(server);
        if (first.equals(second) || infrastructure.isConnected(first, second)
                || Math.sqrt(first.sourcePos().distSqr(second.sourcePos())) > CEEWireTypes.DUPLEX.get().getMaxLength())
            return InteractionResult.FAIL;
        BlockState selected = level.getBlockState(selection.pos());
        if (selected.getBlock() instanceof BundledWireTerminationBlock block) block.ensureNodesExist(server, selection.pos(), selected);
        clicked.ensureNodesExist(server, pos, state);
        infrastructure.connect(first, second, CEEWireTypes.DUPLEX.get());
        player.displayClientMessage(Component.translatable("electroenergetics.wire.connected"), true);
        return InteractionResult.SUCCESS;
    }
}
