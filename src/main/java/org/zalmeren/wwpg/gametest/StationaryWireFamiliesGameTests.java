/*
 * A game test checks every registered wire type except duplex and bundle conductor between a
 * creative voltage source and a 1,000 Ω creative resistor. For each type it places the wire with a
 * spool and checks the stored type, the spool cost and that a duplicate is rejected. It then
 * compares the load voltage with a series-resistance equation, recovers the wire with an empty
 * spool and checks that no voltage is left. A second test runs an iron wire between a creative
 * battery and an indicator bulb, checks the measured voltage, then cuts the wire. The helpers
 * build the click context aimed at a node, read the load's terminal voltage and find a type's dye
 * colour.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.CEERegistries;
import com.george_vi.electroenergetics.CEEWireInteractionBehaviours;
import com.george_vi.electroenergetics.CEEWireTypes;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.foundation.nodes.NodeConnectionPoint;
import com.george_vi.electroenergetics.simulation.WireType;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;

/** Bulk stationary-wire regression. */
@GameTestHolder("wwpg_wires")
@PrefixGameTestTemplate(false)
public final class StationaryWireFamiliesGameTests {
    @GameTest(template = "empty", timeoutTicks = 1_000)
    public static void allStationaryWireFamiliesRetainNativeRules(GameTestHelper helper) {
        var source = helper.absolutePos(new BlockPos(1, 2, 1));
        var load = source.east(4);
        for (var pos : new BlockPos[]{source, load}) helper.getLevel().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(source, ModdedBlocks.CREATIVE_VOLTAGE_SOURCE.getDefaultState());
        helper.getLevel().setBlockAndUpdate(load, ModdedBlocks.CREATIVE_RESISTOR.getDefaultState());
        // Every wire type in the registry except the two excluded ones is tested, in registry
        // order; the list index decides each type's time slot.
        var families = CEERegistries.WIRE_TYPE.stream().filter(w -> w != CEEWireTypes.DUPLEX.get() && w != CEEWireTypes.BUNDLE_CONDUCTOR.get()).toList();
        // Pins the filtered count at 57, so adding or removing a type fails here before any slot
        // is scheduled.
        helper.assertTrue(families.size() == 57, "Pinned wire inventory changed: " + families.size());
        // Node 0 on the source and node 0 on the load form the pair that every family in turn
        // connects and then removes.
        var connection = new InWorldNodeConnection(new InWorldNode(0, source), new InWorldNode(0, load));
        helper.runAtTickTime(5L, () -> {
            ShowroomTools.pgSource(helper, source, 10.0);
            ShowroomTools.resistance(helper, load, 1_000.0);
            // Links terminal 1 of the source to terminal 1 of the load; that wire is found again
            // later as the return path in the voltage equation.
            WiringGameTests.connect(helper, source, 1, load, 1, true);
        });
        for (var index = 0; index < families.size(); index++) {
            var type = families.get(index);
            // Each family gets its own 15-tick slot: place at time, measure and recover at time+5,
            // check for leftover voltage at time+10. Index 0 uses ticks 10, 15 and 20, and index 1
            // uses 25, 30 and 35, so the slots never overlap.
            var time = 10 + 15 * index;
            // The anonymous player reports neither creative nor spectator, so placing wire really
            // spends spool items. A fresh player is made for each family, and both of that
            // family's lambdas capture it.
            var player = new Player(helper.getLevel(), source, 0.0F, new GameProfile(UUID.randomUUID(), "WWPG-wire-family")) {
                @Override public boolean isCreative() { return false; }
                @Override public boolean isSpectator() { return false; }
            };
            helper.runAtTickTime(time, () -> {
                // Two spooled items let one placement be seen as a count drop from 2 to 1 plus one
                // empty spool in the inventory.
                var spool = new ItemStack(type.getSpooledItem(), 2);
                player.setItemInHand(InteractionHand.MAIN_HAND, spool);
                var color = nativeColor(type);
                // Coloured families are placed with the matching dye in the off hand; types with
                // no colour get no dye.
                if (color != null) player.setItemInHand(InteractionHand.OFF_HAND, DyeItem.byColor(color).getDefaultInstance());
                for (var node : new InWorldNode[]{connection.node1(), connection.node2()}) {
                    // Both uses of the spool, first on node1 and then on node2, must be accepted,
                    // and the message names the registry key of the type that failed.
                    helper.assertTrue(spool.getItem().useOn(context(helper, player, node)).consumesAction(), "Native spool rejected " + CEERegistries.WIRE_TYPE.getKey(type));
                }
                var data = InfrastructureSavedData.load(helper.getLevel()).getConnectionData(connection);
                helper.assertTrue(data != null && data.wireType() == type && spool.getCount() == 1 && player.getInventory().countItem(CEEItems.EMPTY_SPOOL.get()) == 1,
                        "Native wire identity, offhand dye or cost changed: " + CEERegistries.WIRE_TYPE.getKey(type)
                                + " actual=" + (data == null ? "missing" : CEERegistries.WIRE_TYPE.getKey(data.wireType()))
                                + ", spools=" + spool.getCount() + ", empty=" + player.getInventory().countItem(CEEItems.EMPTY_SPOOL.get()));
                // Repeating the same two uses on a pair that is already connected must not spend
                // another spool, which the next assertion checks.
                for (var node : new InWorldNode[]{connection.node1(), connection.node2()}) spool.getItem().useOn(context(helper, player, node));
                helper.assertTrue(spool.getCount() == 1, "Duplicate family connection consumed wire");
            });
            helper.runAtTickTime(time + 5, () -> {
                var sd = InfrastructureSavedData.load(helper.getLevel());
                var data = sd.getConnectionData(connection);
                // Finds the wire on source terminal 1 that reaches load terminal 1, which is the
                // return path placed at tick 5; orElseThrow fails the test if it is missing.
                var returnWire = IElectric.getAt(helper.getLevel(), source).getBehaviour(helper.getLevel(), source, helper.getLevel().getBlockState(source))
                        .getConnections().get(new BlockWireEndpoint(source, 1)).stream().filter(w -> w.isConnectedTo(load, 1)).findFirst().orElseThrow();
                // Load voltage is 10 V × 1,000 Ω divided by the total series resistance. For
                // example, a wire resistance times length of 10 with a zero-resistance return
                // gives 10,000 / 1,010 ≈ 9.90 V. Decorative types are expected to carry nothing,
                // so their expected voltage is 0.
                var expected = type.isDecorative() ? 0.0 : 10_000.0 / (1_000.0 + type.getResistance() * data.length + returnWire.getResistance());
                // The tolerance is 0.1% of the expected value, but never less than 0.00001, so a
                // decorative type's 0 V still has a usable margin.
                BoardComponentGameTests.near(helper, voltage(helper, load), expected, Math.max(0.00001, Math.abs(expected) * 0.001), "Native wire equation for " + CEERegistries.WIRE_TYPE.getKey(type));
                var empty = CEEItems.EMPTY_SPOOL.asStack();
                player.setItemInHand(InteractionHand.MAIN_HAND, empty);
                // Uses the empty spool at the middle (0.5) of the connection. The assertion then
                // requires the empty stack to be used up, the pair to be disconnected and exactly
                // one spool of the type returned.
                CEEWireInteractionBehaviours.EMPTY_SPOOL.get().interactWire(new NodeConnectionPoint(connection.node1(), connection.node2(), 0.5F), helper.getLevel(), player, empty);
                helper.assertTrue(empty.isEmpty() && !sd.isConnected(connection.node1(), connection.node2()) && player.getInventory().countItem(type.getSpooledItem()) == 1,
                        "Native family recovery lost cost or type");
            });
            helper.runAtTickTime(time + 10, () -> BoardComponentGameTests.near(helper, voltage(helper, load), 0.0, 0.00001, "Recovered family left ghost power"));
        }
        // The final tick is 10 + 15 × 57 = 865, after the last family's leftover-voltage check at
        // 860 and inside the 1,000-tick timeout.
        helper.runAtTickTime(10 + 15 * families.size(), () -> { DynamicGameTests.audit(helper); helper.succeed(); });
    }

    @GameTest(template = "empty", timeoutTicks = 80)
    public static void pgIronWireUsesCeeTerminalsWithoutChangingNativePgRestrictions(GameTestHelper helper) {
        var source = helper.absolutePos(new BlockPos(1, 2, 1)); var load = source.east(4);
        for (var pos : new BlockPos[]{source, load}) helper.getLevel().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(source, CEEBlocks.CREATIVE_BATTERY.getDefaultState());
        helper.getLevel().setBlockAndUpdate(load, CEEBlocks.INDICATOR_BULB.getDefaultState());
        var player = helper.makeMockPlayer(GameType.SURVIVAL); var wire = ModdedItems.IRON_WIRE.asStack(64);
        helper.runAtTickTime(5L, () -> {
            ShowroomTools.scroll(helper, source, 10_000); WiringGameTests.connect(helper, source, 0, load, 1, false);
            player.setItemInHand(InteractionHand.MAIN_HAND, wire);
            for (var endpoint : new BlockWireEndpoint[]{new BlockWireEndpoint(source, 1), new BlockWireEndpoint(load, 0)}) {
                // Clicks source terminal 1 and load terminal 0 from directly above with iron wire
                // in hand; both clicks must be accepted by the terminals.
                helper.assertTrue(IElectric.getAt(helper.getLevel(), endpoint.getPos()).onWire(helper.getLevel().getBlockState(endpoint.getPos()),
                        new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(endpoint.getExactPosition(helper.getLevel()), Direction.UP, endpoint.getPos(), false))).consumesAction(),
                        "CEE terminals incorrectly inherit PG's light-wire-only restriction");
            }
            // Any drop below 64 shows that placing the wire spent iron wire from the stack.
            helper.assertTrue(wire.getCount() < 64, "Iron placement consumed no native wire");
        });
        helper.runAtTickTime(25L, () -> {
            // Reads the voltage between load nodes 0 and 1 from the simulation's last results, 20
            // ticks after placement, and expects about 10 V.
            BoardComponentGameTests.near(helper, InfrastructureSavedData.load(helper.getLevel()).ticker.lastResults.getVoltageAt(load, 0, 1), 10.0, 0.01, "PG iron between CEE supply and load");
            // Takes the first wire on source terminal 1, which is the iron wire placed at tick 5,
            // so the cutter can be used on it.
            var entity = IElectric.getAt(helper.getLevel(), source).getBehaviour(helper.getLevel(), source, helper.getLevel().getBlockState(source)).getConnections().get(new BlockWireEndpoint(source, 1)).stream().findFirst().orElseThrow();
            player.setItemInHand(InteractionHand.MAIN_HAND, ModdedItems.WIRE_CUTTER.asStack());
            helper.assertTrue(entity.interact(player, InteractionHand.MAIN_HAND).consumesAction(), "Native iron cutter rejected its wire");
        });
        helper.runAtTickTime(40L, () -> { BoardComponentGameTests.near(helper, InfrastructureSavedData.load(helper.getLevel()).ticker.lastResults.getVoltageAt(load, 0, 1), 0.0, 0.00001, "Cut iron left ghost power"); DynamicGameTests.audit(helper); helper.succeed(); });
    }

    /**
     * Aims the click at the node's exact world position from above, naming the node's source block
     * as the block that was hit.
     */
    private static UseOnContext context(GameTestHelper helper, Player player, InWorldNode node) {
        return new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(node.getPosition(helper.getLevel()), Direction.UP, node.sourcePos(), false));
    }

    private static double voltage(GameTestHelper helper, BlockPos load) {
        // Load voltage is the node voltage at terminal 0 minus the one at terminal 1, so its sign
        // follows the terminal order.
        return new BlockWireEndpoint(load, 0).getNode(helper.getLevel()).getVoltage() - new BlockWireEndpoint(load, 1).getNode(helper.getLevel()).getVoltage();
    }

    /**
     * Checks each dye ordinal against the plain coloured, heavily insulated coloured and coloured
     * glass insulator arrays, and returns null when the type is in none of them.
     */
    private static DyeColor nativeColor(WireType type) {
        for (DyeColor color : DyeColor.values()) {
            var index = color.ordinal();
            if (CEEWireTypes.COLORED_WIRES[index].get() == type || CEEWireTypes.COLORED_HEAVILY_INSULATED_WIRES[index].get() == type || CEEWireTypes.COLORED_GLASS_INSULATOR[index].get() == type) return color;
        }
        return null;
    }
}
