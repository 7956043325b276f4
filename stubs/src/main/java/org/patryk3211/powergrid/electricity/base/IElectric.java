/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.base;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.patryk3211.powergrid.collections.ModdedDataComponents;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.WireConnection;
import org.patryk3211.powergrid.electricity.wire.WireEntity;
import org.patryk3211.powergrid.electricity.wire.registry.WireRegistry;

/** A block (or its block entity) with terminals that wires attach to. */
public interface IElectric {
    /** Terminal indices run from 0 below this. */
    int terminalCount();

    /** The placement of a terminal, or null when there is none at that index. */
    ITerminalPlacement terminal(BlockState state, int index);

    ElectricBehaviour getBehaviour(Level world, BlockPos pos, BlockState state);

    /** The terminal whose placement holds the point (block coordinates), or -1. */
    default int terminalIndexAt(BlockState state, Vec3 point) {
        for (int index = 0; index < terminalCount(); index++) {
            ITerminalPlacement placement = terminal(state, index);
            if (placement != null && placement.check(point)) return index;
        }
        return -1;
    }

    /**
     * A wire item used on this block: the first click stores the clicked terminal in the item, the second
     * joins the stored terminal to the clicked one.
     */
    default InteractionResult onWire(BlockState state, UseOnContext context) {
        BlockPos pos = context.getClickedPos();
        int index = terminalIndexAt(state, context.getClickLocation().subtract(Vec3.atLowerCornerOf(pos)));
        if (index < 0) return InteractionResult.PASS;
        Level level = context.getLevel();
        if (!(level instanceof ServerLevel)) return InteractionResult.SUCCESS;
        BlockWireEndpoint endpoint = new BlockWireEndpoint(pos, index);
        ItemStack stack = context.getItemInHand();
        WireConnection stored = stack.get(ModdedDataComponents.CONNECTION_DATA.get());
        if (stored == null || stored.endpoint() == null) {
            stack.set(ModdedDataComponents.CONNECTION_DATA.get(), new WireConnection(endpoint, null));
            return InteractionResult.SUCCESS;
        }
        InteractionResult result = makeConnection(level, stored.endpoint(), endpoint, context);
        if (result.consumesAction()) stack.remove(ModdedDataComponents.CONNECTION_DATA.get());
        return result;
    }

    /** The terminals at a position: its block entity's if that has them, else its block's; null for none. */
    static IElectric getAt(Level level, BlockPos pos) {
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity instanceof IElectric electric) return electric;
        return level.getBlockState(pos).getBlock() instanceof IElectric electric ? electric : null;
    }

    /** Joins two endpoints by a wire of the used item's kind. */
    static InteractionResult makeConnection(Level level, IWireEndpoint first, IWireEndpoint second, UseOnContext context) {
        if (first.equals(second)) return InteractionResult.FAIL;
        if (!(level instanceof ServerLevel)) return InteractionResult.SUCCESS;
        WireRegistry.WireType type = WireRegistry.forItem(level, context.getItemInHand().getItem());
        if (type == null || !first.isValid(level) || !second.isValid(level)) return InteractionResult.FAIL;
        double length = first.getExactPosition(level).distanceTo(second.getExactPosition(level));
        if (length > type.maxLength()) {
            sendMessage(context, Component.literal("Wire too long"));
            return InteractionResult.FAIL;
        }
        WireEntity wire = WireEntity.create(level, first, second, context.getItemInHand().getItem(), type);
        if (level.addFreshEntity(wire)) return InteractionResult.SUCCESS;
        wire.discard();
        return InteractionResult.FAIL;
    }

    /** Shows a message on the using player's action bar. */
    static void sendMessage(UseOnContext context, Component message) {
        Player player = context.getPlayer();
        if (player != null) player.displayClientMessage(message, true);
    }
}
