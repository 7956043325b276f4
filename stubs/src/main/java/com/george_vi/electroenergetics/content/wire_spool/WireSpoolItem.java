/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.wire_spool;

import java.util.Map;
import java.util.function.Supplier;

import com.george_vi.electroenergetics.CEEDataComponents;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.simulation.WireType;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import com.george_vi.electroenergetics.simulation.infrastructure.WireData;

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
import net.minecraft.world.phys.Vec3;

/**
 * A spool of wire. Clicking a device picks its accessible node nearest to the click: the first node is kept in the
 * stack, the second is wired to it (if not already wired and within the wire's reach). Sneaking clears the
 * selection.
 */
public class WireSpoolItem extends Item {
    private final Supplier<WireType> wireType;

    public WireSpoolItem(Properties properties, Supplier<WireType> wireType) {
        super(properties);
        this.wireType = wireType;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        if (player != null && player.isShiftKeyDown()) {
            stack.remove(CEEDataComponents.SELECTED_NODE);
            return InteractionResult.SUCCESS;
        }
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        if (player == null || !(state.getBlock() instanceof ElectricalDeviceBlock device)) return InteractionResult.PASS;
        Vec3 click = context.getClickLocation().subtract(Vec3.atLowerCornerOf(pos));
        int best = -1;
        double distance = Double.POSITIVE_INFINITY;
        for (Map.Entry<Integer, Vec3> node : ((Map<Integer, Vec3>) device.getNodePositions(level, pos, state)).entrySet()) {
            double candidate = click.distanceToSqr(node.getValue());
            if (candidate < distance && device.isNodeAccessible(level, pos, state, node.getKey())) {
                best = node.getKey();
                distance = candidate;
            }
        }
        if (best < 0) return InteractionResult.PASS;
        interactDetachedNode(new InWorldNode(best, pos.immutable()), player, level, stack);
        return InteractionResult.SUCCESS;
    }

    /** Selects the node, or wires it to the node selected before. Only the server changes anything. */
    public void interactDetachedNode(InWorldNode node, Player player, Level level, ItemStack stack) {
        if (!(level instanceof ServerLevel server)) return;
        InWorldNode selected = stack.get(CEEDataComponents.SELECTED_NODE);
        if (selected == null) {
            stack.set(CEEDataComponents.SELECTED_NODE, node);
            player.displayClientMessage(Component.translatable("electroenergetics.wire.node_selected"), true);
            return;
        }
        stack.remove(CEEDataComponents.SELECTED_NODE);
        InfrastructureSavedData infrastructure = InfrastructureSavedData.load(server);
        WireType type = wireType.get();
        double length = selected.getPosition(level).distanceTo(node.getPosition(level));
        String message;
        if (selected.equals(node)) message = "selection_cleared";
        else if (infrastructure.isConnected(selected, node)) message = "already_connected";
        else if (length > type.getMaxLength()) message = "too_long";
        else message = infrastructure.connect(selected, node, new WireData(type, length)) >= 0 ? "connected" : "not_connected";
        player.displayClientMessage(Component.translatable("electroenergetics.wire." + message), true);
    }
}
