/*
 * Test helpers shared by the extension job tests: registering add-on devices and acting as a
 * player. claim must run before ModLoader.loadMods, because it only adds a capability listener to
 * LampAddon.SETUP. Device records every DeviceResults committed to it. place, wire and spool drive
 * the real item-use paths with throwaway Player instances, and tick advances the server a set
 * number of ticks.
 */
package org.zalmeren.wwpg.extension;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.WireItem;
import org.zalmeren.wwpg.addon.LampAddon;
import org.zalmeren.wwpg.api.*;
import org.zalmeren.wwpg.api.neoforge.ElectricalProviders;

/** What this package's job tests share: add-on devices claimed before the mods load, and a player's hands. */
final class Play {
    /**
     * Terminal a has index 0 and terminal b has index 1; their local points sit on the block's top
     * face.
     */
    static final List<Terminal> AB = List.of(new Terminal("a", 0, new LocalPoint(.25, 1, .5), .2),
            new Terminal("b", 1, new LocalPoint(.75, 1, .5), .2));

    private Play() {}

    /** An add-on's device: its circuit is asked for every tick and what it is committed is kept. */
    static class Device implements ElectricalDevice {
        private final String providerId;
        private final List<Terminal> terminals;
        private final Function<TickContext, CircuitDescription> circuit;
        /**
         * Commits are kept in arrival order, so last() is the newest result.
         */
        private final List<DeviceResults> commits = new CopyOnWriteArrayList<>();

        Device(String providerId, List<Terminal> terminals, Function<TickContext, CircuitDescription> circuit) {
            this.providerId = providerId;
            this.terminals = terminals;
            this.circuit = circuit;
        }
        @Override public String providerId() { return providerId; }
        @Override public List<Terminal> terminals() { return terminals; }
        @Override public CircuitDescription prepare(TickContext context) { return circuit.apply(context); }
        @Override public void commit(DeviceResults results) { commits.add(results); }
        List<DeviceResults> commits() { return commits; }
        /**
         * Returns null before any commit, so callers that read its status straight away fail with
         * a NullPointerException.
         */
        DeviceResults last() { return commits.isEmpty() ? null : commits.getLast(); }
    }

    /** A new block of the test add-on, claimed for the device when capabilities are registered. */
    static Block claim(String name, ElectricalDevice device) {
        // The provider lambda always returns the same device, so every block of this kind shares
        // one Device and one commit list.
        Block block = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("lampaddon", name), new Block());
        LampAddon.SETUP.add(bus -> bus.addListener(RegisterCapabilitiesEvent.class,
                event -> ElectricalProviders.registerBlock(event, device.providerId(), (level, pos, state, entity, context) -> device, block)));
        return block;
    }

    /** A player places the block, as a player's right click with its item does. */
    static void place(ServerLevel level, BlockPos pos, Block block) {
        // The block's registered item is used when it exists; otherwise a BlockItem is made for
        // this one use.
        Item item = Item.byBlock(block) instanceof BlockItem known ? known : new BlockItem(block, new Item.Properties());
        // The click is aimed at the block centre on its upper face.
        use(level, new ItemStack(item), pos, Vec3.atCenterOf(pos));
    }

    /** A player lays a PG wire from one terminal to another (two right clicks aimed at the terminals). */
    static void wire(ServerLevel level, BlockPos a, int terminalA, BlockPos b, int terminalB) {
        // One stack serves both clicks, so the second click can complete the wire begun by the
        // first.
        ItemStack stack = new ItemStack(ModdedItems.WIRE, 64);
        for (BlockWireEndpoint end : List.of(new BlockWireEndpoint(a, terminalA), new BlockWireEndpoint(b, terminalB))) {
            BlockHitResult aim = new BlockHitResult(end.getExactPosition(level), Direction.UP, end.getPos(), false);
            // pick is overridden to return the aimed hit, so the wire item sees the terminal's
            // exact position.
            Player player = new Player(level) {
                @Override public HitResult pick(double distance, float partialTicks, boolean fluids) { return aim; }
            };
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // Both clicks must be consumed; otherwise the terminal was not taken and the helper
            // fails immediately.
            if (!WireItem.useOn(player, InteractionHand.MAIN_HAND, end.getPos(), Direction.UP).interruptsFurtherEvaluation())
                throw new AssertionError("The wire did not take terminal " + end.getTerminal() + " at " + end.getPos());
        }
    }

    /** A player joins two CEE device nodes with a spool, clicking on each node. */
    static void spool(ServerLevel level, BlockPos a, int nodeA, BlockPos b, int nodeB) {
        // The same spool stack is used for both clicks so that the second click finishes the
        // connection.
        ItemStack stack = new ItemStack(CEEItems.COPPER_WIRE_SPOOL.get());
        use(level, stack, a, node(level, a, nodeA));
        use(level, stack, b, node(level, b, nodeB));
    }

    private static Vec3 node(ServerLevel level, BlockPos pos, int node) {
        BlockState state = level.getBlockState(pos);
        // getNodePositions gives offsets inside the block, and adding the block's lower corner
        // turns them into world coordinates; the cast requires a CEE device block.
        return Vec3.atLowerCornerOf(pos).add(((ElectricalDeviceBlock<?>) state.getBlock()).getNodePositions(level, pos, state).get(node));
    }

    private static void use(ServerLevel level, ItemStack stack, BlockPos pos, Vec3 point) {
        Player player = new Player(level);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // A new player holds the stack for each use, aiming at the given point on the upper face.
        stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(point, Direction.UP, pos, false)));
    }

    static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }
}
