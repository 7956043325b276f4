/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.wire;

import dev.architectury.event.EventResult;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.wire.registry.WireRegistry;

/**
 * An item that lays wires between terminals: the first click on a terminal stores it in the stack, the second
 * joins the two by a wire (see {@link IElectric#onWire}). Clicks reach it as the right-click-block event
 * ({@link #useOn(Player, InteractionHand, BlockPos, Direction)}), not through {@code Item.useOn}, which it leaves
 * alone: a mixin targets every {@code useOn} of this class by name.
 */
public class WireItem extends Item implements IWire {
    public WireItem(Properties properties, double resistancePerBlock, double maxLength) {
        super(properties);
        WireRegistry.register(this, new WireRegistry.WireType(resistancePerBlock, maxLength));
    }

    /**
     * A player's right click on a block with a wire: the click point is where the player looks. Interrupts with
     * true when the click acted, with false when it was refused, and passes otherwise.
     */
    public static EventResult useOn(Player player, InteractionHand hand, BlockPos pos, Direction direction) {
        Level level = player.level();
        if (!IWire.isWire(level, player.getItemInHand(hand).getItem())) return EventResult.pass();
        IElectric electric = IElectric.getAt(level, pos);
        if (electric == null) return EventResult.pass();
        HitResult hit = player.pick(5, 0, false);
        Vec3 location = hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK
            && block.getBlockPos().equals(pos) ? hit.getLocation() : Vec3.atCenterOf(pos);
        InteractionResult result = electric.onWire(level.getBlockState(pos),
            new UseOnContext(player, hand, new BlockHitResult(location, direction, pos, false)));
        if (result.consumesAction()) return EventResult.interruptTrue();
        return result == InteractionResult.FAIL ? EventResult.interruptFalse() : EventResult.pass();
    }
}
