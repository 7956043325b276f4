/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.wire_spool;

import java.util.Set;
import java.util.function.Supplier;

import com.george_vi.electroenergetics.CEEDataComponents;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.simulation.WireType;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A spool for hanging wires between nodes the level already holds (device nodes and terminal nodes): a click picks
 * the held node nearest to it within {@link #REACH}. A selection the level no longer holds is dropped.
 */
public class HangingWireSpoolItem extends WireSpoolItem {
    public static final double REACH = 1.5;

    public HangingWireSpoolItem(Properties properties, Supplier<WireType> wireType) { super(properties, wireType); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level) || context.getPlayer() == null)
            return InteractionResult.PASS;
        ItemStack stack = context.getItemInHand();
        InWorldNode selected = stack.get(CEEDataComponents.SELECTED_NODE);
        Set<InWorldNode> nodes = InfrastructureSavedData.load(level).getNodes();
        if (selected != null && !nodes.contains(selected)) {
            stack.remove(CEEDataComponents.SELECTED_NODE);
            context.getPlayer().displayClientMessage(Component.translatable("electroenergetics.wire.selection_lost"), true);
            return InteractionResult.FAIL;
        }
        return hang(nearest(nodes, level, context.getClickLocation()), context, stack);
    }

    private InteractionResult hang(InWorldNode target, UseOnContext context, ItemStack stack) {
        if (target == null) return InteractionResult.PASS;
        interactDetachedNode(target, context.getPlayer(), context.getLevel(), stack);
        return InteractionResult.SUCCESS;
    }

    private static InWorldNode nearest(Set<InWorldNode> nodes, Level level, Vec3 click) {
        InWorldNode best = null;
        double distance = REACH * REACH;
        for (InWorldNode node : nodes) {
            double candidate = node.getPosition(level).distanceToSqr(click);
            if (candidate <= distance) {
                best = node;
                distance = candidate;
            }
        }
        return best;
    }
}
