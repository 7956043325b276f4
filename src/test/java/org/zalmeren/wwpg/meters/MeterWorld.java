/*
 * Starts a server, takes its overworld and adds a player whose picks always return the last aimed
 * point. Blocks and wires are placed by using items through that player, so the mods' own item
 * handlers run, and each helper asserts that its action was accepted. pgWire clicks both endpoints
 * and then finds the wire entity it made; ceeWire clicks CEE node positions with a copper spool;
 * volts reads PG's solved node voltages. The owner must stop the server once done.
 */
package org.zalmeren.wwpg.meters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.george_vi.electroenergetics.CEEItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.WireEntity;
import org.patryk3211.powergrid.electricity.wire.WireItem;

/** The meter tests' world: a started server and a player in it who places blocks and lays PG and CEE wires. */
final class MeterWorld {
    static final InteractionHand MAIN = InteractionHand.MAIN_HAND;
    final MinecraftServer server = new MinecraftServer();
    final ServerLevel level;
    final Aiming player;

    /** A player whose view rests on the point it last aimed at (PG's wire reads the click from the view). */
    static final class Aiming extends Player {
        /**
         * Null until pgWire first sets it, and pick then returns null.
         */
        BlockHitResult aim;

        Aiming(Level level) { super(level); }

        /**
         * Ignores the distance, partial tick and fluid flag and returns the stored aim, so a wire
         * click resolves to exactly the endpoint set before it.
         */
        @Override
        public HitResult pick(double distance, float partialTicks, boolean hitFluids) { return aim; }
    }

    MeterWorld() {
        // The server has to be started before overworld() can return a level.
        server.startServer();
        level = server.overworld();
        player = new Aiming(level);
        // The player is added to the level so handlers that look up entities in the world can find
        // it.
        level.addFreshEntity(player);
    }

    void ticks(int count) {
        // One server tick per loop pass; the tests use 2 to 4 ticks to let placements and wires be
        // solved.
        for (int i = 0; i < count; i++) server.tickServer();
    }

    void place(Block block, BlockPos pos) {
        // Blocks without an item of their own, such as test-registered ones, map to AIR, so a
        // fresh BlockItem is wrapped around them instead.
        Item item = Item.byBlock(block);
        ItemStack stack = new ItemStack(item == Items.AIR ? new BlockItem(block, new Item.Properties()) : item);
        player.setItemInHand(MAIN, stack);
        // Clicks the top face at the block's centre; consumesAction is asserted so a refused
        // placement fails the test here and not later.
        assertTrue(stack.useOn(new UseOnContext(player, MAIN, hit(pos, Vec3.atCenterOf(pos)))).consumesAction());
    }

    /** Lays a PG wire from one terminal to another; the wire entity it made. */
    WireEntity pgWire(BlockPos from, int fromTerminal, BlockPos to, int toTerminal) {
        // A stack of 64 is enough for every wire a test lays.
        player.setItemInHand(MAIN, new ItemStack(ModdedItems.WIRE, 64));
        BlockWireEndpoint a = new BlockWireEndpoint(from, fromTerminal), b = new BlockWireEndpoint(to, toTerminal);
        // The endpoints are clicked in order, so the first click starts the wire at a and the
        // second ends it at b.
        for (BlockWireEndpoint end : List.of(a, b)) {
            // The aim has to be set before each click, since PG's wire handler reads the clicked
            // point from the player's view.
            player.aim = hit(end.getPos(), end.getExactPosition(level));
            var result = WireItem.useOn(player, MAIN, end.getPos(), Direction.UP);
            // The click must interrupt further evaluation and must not be a refusal, otherwise a
            // wire step was rejected.
            assertTrue(result.interruptsFurtherEvaluation() && !result.isFalse(), "PG wire refused at " + end);
        }
        // Endpoints are compared in order, so a wire laid from b to a would not match; when two
        // wires share the same ends, whichever the level lists first is returned.
        for (Entity entity : level.getAllEntities())
            if (entity instanceof WireEntity wire && a.equals(wire.getEndpoint1()) && b.equals(wire.getEndpoint2())) return wire;
        throw new AssertionError("No PG wire from " + a + " to " + b);
    }

    /**
     * Unlike pgWire, this returns nothing: CEE wires are checked only through the action bar
     * message.
     */
    void ceeWire(BlockPos from, int fromNode, BlockPos to, int toNode) {
        ItemStack spool = new ItemStack(CEEItems.COPPER_WIRE_SPOOL.get());
        player.setItemInHand(MAIN, spool);
        // CEE node positions are taken from PG's endpoint geometry for the same block and node
        // index.
        spool.useOn(new UseOnContext(player, MAIN, hit(from, new BlockWireEndpoint(from, fromNode).getExactPosition(level))));
        spool.useOn(new UseOnContext(player, MAIN, hit(to, new BlockWireEndpoint(to, toNode).getExactPosition(level))));
        // Only the message left by the second click is checked, and it must report a connection.
        assertEquals("electroenergetics.wire.connected", player.getActionBarMessage().getString());
    }

    /** Terminal 0 against terminal 1 of a PG block, as PG solved it. */
    double volts(BlockPos pos) {
        var nodes = GlobalElectricNetworks.getWorldNetworks(level).globalExternalNodes;
        // Terminal 0 minus terminal 1, so a 10 V source across the block reads 10 and a reversed
        // one reads -10.
        return nodes.get(new BlockWireEndpoint(pos, 0)).getVoltage() - nodes.get(new BlockWireEndpoint(pos, 1)).getVoltage();
    }

    static BlockHitResult hit(BlockPos pos, Vec3 point) {
        // Every hit uses the top face and is not inside the block.
        return new BlockHitResult(point, Direction.UP, pos, false);
    }
}
