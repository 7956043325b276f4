/*
 * Builds circuits the way a player would. place sets a block's default state; wire puts a full
 * stack of PG wire in the main hand and clicks two terminals through WireItem.useOn. Each click
 * first stores a hit on the terminal's exact position, which the overridden pick returns, so the
 * item sees the player aiming at that terminal.
 */
package org.zalmeren.wwpg.restoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.WireItem;

/** A player who builds the restoration tests' circuits: places blocks and hangs PG wires between terminals. */
final class Site extends Player {
    /**
     * The hit that the current click aims at; null until the first click.
     */
    private BlockHitResult aim;

    Site(ServerLevel level) {
        super(level);
    }

    /**
     * Ignores the distance and the other arguments, so the stored terminal is in reach from
     * anywhere.
     */
    @Override public HitResult pick(double distance, float partialTicks, boolean fluids) { return aim; }

    /** Sets the block at pos. */
    void place(Block block, BlockPos pos) {
        level().setBlockAndUpdate(pos, block.defaultBlockState());
    }

    /** Hangs a PG wire from terminal a of one block to terminal b of another, as two right clicks do. */
    void wire(BlockPos from, int a, BlockPos to, int b) {
        // A new stack of 64 goes in the hand for every wire, so a long run never runs out of wire.
        setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModdedItems.WIRE, 64));
        click(from, a);
        click(to, b);
    }

    private void click(BlockPos pos, int terminal) {
        // Set before useOn, so that pick returns this terminal if it is called during the use.
        aim = new BlockHitResult(new BlockWireEndpoint(pos, terminal).getExactPosition(level()), Direction.UP, pos, false);
        var result = WireItem.useOn(this, InteractionHand.MAIN_HAND, pos, Direction.UP);
        // A click that passes or fails throws at once, naming the block and terminal, so the test
        // stops at the wire that was not hung.
        if (!result.interruptsFurtherEvaluation() || result.isFalse())
            throw new AssertionError("The wire item did not act on " + pos + " #" + terminal);
    }
}
