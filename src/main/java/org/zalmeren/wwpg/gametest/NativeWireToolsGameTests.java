/*
 * Game tests that use the electroenergetics mod's own wire tools on wires and terminals of the
 * power-grid blocks, and check that each tool treats them as its own. Those tools are the
 * lineman's stick, clamp meter, hanging insulator, wire spool and empty spool. Each test puts
 * stone under two blocks at fixed offsets and configures them at tick 5 through ShowroomTools and
 * WiringGameTests.connect. Later scheduled ticks inspect and edit the result through the wire
 * entities, InfrastructureSavedData and Bridges, so the grid has time to settle between steps.
 * Values shared between scheduled lambdas live in one-element arrays, because a lambda can only
 * capture effectively final locals. Each test ends with DynamicGameTests.audit before succeed.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.CEEWireInteractionBehaviours;
import com.george_vi.electroenergetics.CEEWireTypes;
import com.george_vi.electroenergetics.content.wire.interaction.WireInteractionBehaviour;
import com.george_vi.electroenergetics.content.wire_spool.WireSpoolItem;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.foundation.nodes.NodeConnectionPoint;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import com.george_vi.electroenergetics.simulation.infrastructure.WireData;
import com.george_vi.electroenergetics.simulation.infrastructure.detached_nodes.DetachedNodeHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.bridge.Bridges;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.wire.BaseWireEntity;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;

/**
 * With prefixing turned off, every test uses the template named "empty" directly instead of a name
 * prefixed with the class.
 */
@GameTestHolder("wwpg_wires")
@PrefixGameTestTemplate(false)
public final class NativeWireToolsGameTests {
    @GameTest(template = "empty", timeoutTicks = 85)
    public static void nativeLinemansStickWithOffhandClampMeasuresPgWire(GameTestHelper h) {
        // The source sits at relative (1,3,1) and the load four blocks east; both get a stone
        // block beneath them before they are placed.
        BlockPos source = h.absolutePos(new BlockPos(1, 3, 1));
        BlockPos load = source.east(4);
        for (BlockPos p : new BlockPos[]{source, load}) h.getLevel().setBlockAndUpdate(p.below(), Blocks.STONE.defaultBlockState());
        h.getLevel().setBlockAndUpdate(source, CEEBlocks.CREATIVE_BATTERY.getDefaultState());
        h.getLevel().setBlockAndUpdate(load, ModdedBlocks.CREATIVE_RESISTOR.getDefaultState());
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        ItemStack stick = CEEItems.LINEMANS_STICK.asStack();
        h.runAtTickTime(5, () -> {
            // At tick 5 the battery and the 10-ohm resistor are configured, and two connect calls
            // join source 1 to load 0 and source 0 to load 1, closing the loop.
            ShowroomTools.scroll(h, source, 10000);
            ShowroomTools.resistance(h, load, 10.0);
            WiringGameTests.connect(h, source, 1, load, 0, true);
            WiringGameTests.connect(h, source, 0, load, 1, false);
        });
        h.runAtTickTime(25, () -> {
            // Finds the wire entity on source terminal 1 through the block's electric behaviour;
            // orElseThrow fails the test if that terminal has no wire.
            BaseWireEntity wire = IElectric.getAt(h.getLevel(), source)
                .getBehaviour(h.getLevel(), source, h.getLevel().getBlockState(source)).getConnections()
                .get(new BlockWireEndpoint(source, 1)).stream().findFirst().orElseThrow();
            player.setItemInHand(InteractionHand.MAIN_HAND, stick);
            player.setItemInHand(InteractionHand.OFF_HAND, CEEItems.CLAMP_METER.asStack());
            // The interaction must both consume the action and start item use, since the following
            // onUseTick calls assume the stick is in use.
            h.assertTrue(wire.interact(player, InteractionHand.MAIN_HAND).consumesAction() && player.isUsingItem(),
                "Native lineman's stick with offhand clamp rejected a PG wire");
            // onUseTick is called directly with a remaining-use count instead of waiting real
            // ticks, and the clamp reading is then read from the stick's custom data.
            stick.getItem().onUseTick(h.getLevel(), player, stick, 9000);
            CompoundTag data = stick.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            h.assertTrue(data.hasUUID("WWPG_PgWire"), "Lineman clamp did not retain native PG wire identity");
            // The stored current must match the wire's own measured magnitude within 1e-5 and
            // exceed 0.9, so a zero reading cannot pass just by matching.
            BoardComponentGameTests.near(h, data.getFloat("WWPG_Current"), Math.abs(wire.measuredCurrent()), 1.0e-5,
                "Lineman clamp solved current");
            h.assertTrue(data.getFloat("WWPG_Current") > 0.9, "Lineman clamp measured no actual current");
            // With the clamp taken off the offhand, one more use tick must end item use and remove
            // the stored wire UUID.
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            stick.getItem().onUseTick(h.getLevel(), player, stick, 8999);
            h.assertTrue(!player.isUsingItem()
                    && !stick.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains("WWPG_PgWire"),
                "Detached offhand clamp retained stale metering");
            DynamicGameTests.audit(h);
            h.succeed();
        });
    }

    /**
     * The timeout of 100 leaves room for the cleanup at tick 55.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void nativeHangingInsulatorSpoolRecognizesFreshPgTerminal(GameTestHelper h) {
        BlockPos source = h.absolutePos(new BlockPos(1, 3, 1));
        BlockPos load = source.east(3);
        for (BlockPos p : new BlockPos[]{source, load}) h.getLevel().setBlockAndUpdate(p.below(), Blocks.STONE.defaultBlockState());
        h.getLevel().setBlockAndUpdate(source, ModdedBlocks.CREATIVE_VOLTAGE_SOURCE.getDefaultState());
        h.getLevel().setBlockAndUpdate(load, ModdedBlocks.CREATIVE_RESISTOR.getDefaultState());
        // Node index 0 of each block; sourceNode must not exist yet, and loadNode is where the
        // spool later ends the loose wire.
        InWorldNode sourceNode = new InWorldNode(0, source);
        InWorldNode loadNode = new InWorldNode(0, load);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        ItemStack hanging = CEEItems.HANGING_GLASS_INSULATION.asStack(2);
        // Holds the detached endpoint created at tick 5 so that ticks 35 and 55 can reach it.
        InWorldNode[] loose = {null};
        h.runAtTickTime(5, () -> {
            ShowroomTools.pgSource(h, source, 10.0);
            ShowroomTools.resistance(h, load, 1000.0);
            InfrastructureSavedData sd = InfrastructureSavedData.load(h.getLevel());
            // The tool must register the source terminal itself, so the test requires that no node
            // exists for it beforehand.
            h.assertTrue(!sd.hasNode(sourceNode),
                "Control must begin with a fresh PG terminal");
            player.setItemInHand(InteractionHand.MAIN_HAND, hanging);
            // The offhand dye picks the insulator color; the check below expects the BLUE entry of
            // COLORED_GLASS_INSULATOR.
            player.setItemInHand(InteractionHand.OFF_HAND, Items.BLUE_DYE.getDefaultInstance());
            h.assertTrue(hanging.getItem().useOn(context(h, player, sourceNode)).consumesAction(),
                "Native hanging insulator item rejected a fresh PG terminal");
            // Placing the hanging insulator must leave exactly one connection on the source node,
            // running to a new loose endpoint.
            List<InWorldNodeConnection> connections = sd.getConnections(sourceNode);
            h.assertTrue(connections.size() == 1,
                "Hanging spool did not create exactly one native wire");
            InWorldNodeConnection connection = connections.iterator().next();
            // Takes whichever end of that connection is not the source node, so the result does
            // not depend on node order.
            loose[0] = connection.node1().equals(sourceNode) ? connection.node2() : connection.node1();
            WireData wire = sd.getConnectionData(connection);
            // The loose end must be a detached node, the wire length exactly 4.0, and the wire
            // type the blue entry chosen by the offhand dye.
            h.assertTrue(DetachedNodeHelper.isDetached(loose[0]) && wire.length == 4.0
                    && wire.wireType() == CEEWireTypes.COLORED_GLASS_INSULATOR[DyeColor.BLUE.ordinal()].get(),
                "Native loose endpoint, fixed length or offhand color changed");
            // One of the two hanging items is used up, and no empty spool is handed back.
            h.assertTrue(hanging.getCount() == 1
                    && player.getInventory().countItem(CEEItems.EMPTY_SPOOL.get()) == 0,
                "Native hanging item cost changed");
            ItemStack spool = CEEItems.WIRE_SPOOL.asStack();
            player.setItemInHand(InteractionHand.MAIN_HAND, spool);
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            ((WireSpoolItem) spool.getItem()).interactDetachedNode(loose[0], player, h.getLevel(), spool);
            h.assertTrue(spool.getItem().useOn(context(h, player, loadNode)).consumesAction()
                    && spool.isEmpty(),
                "Native spool could not continue the loose wire onto a PG terminal");
            // Adds the return path from source terminal 1 to load terminal 1.
            WiringGameTests.connect(h, source, 1, load, 1, true);
        });
        h.runAtTickTime(35, () -> {
            InfrastructureSavedData sd = InfrastructureSavedData.load(h.getLevel());
            // At tick 35 both segments of the junction through the loose node must still exist.
            h.assertTrue(sd.hasNode(loose[0]) && sd.isConnected(sourceNode, loose[0])
                    && sd.isConnected(loose[0], loadNode),
                "Loose endpoint or native junction disappeared");
            WireData first = sd.getConnectionData(new InWorldNodeConnection(sourceNode, loose[0]));
            WireData second = sd.getConnectionData(new InWorldNodeConnection(loose[0], loadNode));
            // Divider equation for a 10 V source into the 1000-ohm load through the two segments:
            // with 0.5 ohm per segment, 10000 / 1001 ≈ 9.99 V.
            double expected = 10000.0 / (1000.0 + first.getResistance() + second.getResistance());
            // The load voltage is the node voltage at load terminal 0 minus the node voltage at
            // terminal 1.
            BoardComponentGameTests.near(h,
                new BlockWireEndpoint(load, 0).getNode(h.getLevel()).getVoltage()
                    - new BlockWireEndpoint(load, 1).getNode(h.getLevel()).getVoltage(),
                expected, 1.0e-5, "Native hanging insulator electrical equation");
            ItemStack empty = CEEItems.EMPTY_SPOOL.asStack();
            player.setItemInHand(InteractionHand.MAIN_HAND, empty);
            // The empty spool acts at the midpoint (0.5) of the source-to-loose segment; it must
            // use up the spool stack and remove that connection.
            CEEWireInteractionBehaviours.EMPTY_SPOOL.get().interactWire(new NodeConnectionPoint(
                sourceNode, loose[0], 0.5F
            ), h.getLevel(), player, empty);
            h.assertTrue(empty.isEmpty() && !sd.isConnected(sourceNode, loose[0]),
                "Native loose wire recovery failed");
        });
        h.runAtTickTime(55, () -> {
            InfrastructureSavedData sd = InfrastructureSavedData.load(h.getLevel());
            // Cleanup removes the remaining segment without drops and then the loose node, so the
            // audit finds nothing left behind.
            sd.removeConnectionNoDrops(new InWorldNodeConnection(loose[0], loadNode));
            sd.removeNode(loose[0]);
            DynamicGameTests.audit(h);
            h.succeed();
        });
    }

    /**
     * The load is eight blocks east, and the wire between terminals 0 carries the attachments.
     */
    @GameTest(template = "empty", timeoutTicks = 90)
    public static void nativeLinemansStickInstallsAndReturnsOffhandAttachments(GameTestHelper h) {
        BlockPos source = h.absolutePos(new BlockPos(1, 3, 1));
        BlockPos load = source.east(8);
        for (BlockPos p : new BlockPos[]{source, load})
            h.getLevel().setBlockAndUpdate(p.below(), Blocks.STONE.defaultBlockState());
        h.getLevel().setBlockAndUpdate(source, ModdedBlocks.CREATIVE_VOLTAGE_SOURCE.getDefaultState());
        h.getLevel().setBlockAndUpdate(load, CEEBlocks.CREATIVE_RESISTOR.getDefaultState());
        // Describes the source-0-to-load-0 wire that the first connect call creates at tick 5.
        InWorldNodeConnection connection = new InWorldNodeConnection(
            new InWorldNode(0, source), new InWorldNode(0, load));
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        ItemStack stick = CEEItems.LINEMANS_STICK.asStack();
        WireInteractionBehaviour handler = CEEWireInteractionBehaviours.LINEMANS_STICK.get();
        // The branch identity is captured before any edit and later compared by reference, so an
        // identity rebuilt by the bridge fails the check.
        Object[] identity = {null};
        h.runAtTickTime(5, () -> {
            ShowroomTools.pgSource(h, source, 40.0);
            WiringGameTests.connect(h, source, 0, load, 0, false);
            WiringGameTests.connect(h, source, 1, load, 1, true);
        });
        h.runAtTickTime(20, () -> {
            identity[0] = Bridges.get(h.getLevel()).branchIdentity(connection.node1(), connection.node2());
            player.setItemInHand(InteractionHand.MAIN_HAND, stick);
            h.assertTrue(handler.isActiveFor(stick, player), "Native stick handler was not active");
            // Index 0 hangs a red banner at 0.25 along the wire, index 1 a damper at 0.75; each
            // offhand stack of 2 must drop to 1.
            for (int index = 0; index < 2; index++) {
                ItemStack item = index == 0 ? new ItemStack(Items.RED_BANNER, 2)
                    : CEEItems.WIRE_DAMPER.asStack(2);
                player.setItemInHand(InteractionHand.OFF_HAND, item);
                handler.interactWire(new NodeConnectionPoint(
                    connection.node1(), connection.node2(), index == 0 ? 0.25F : 0.75F
                ), h.getLevel(), player, stick);
                h.assertTrue(item.getCount() == 1, "Native stick did not consume one offhand attachment");
            }
            h.assertTrue(InfrastructureSavedData.load(h.getLevel()).getConnectionData(connection)
                .attachments().size() == 2, "Stick did not install both native attachments");
        });
        h.runAtTickTime(35, () -> {
            // While sneaking with an empty offhand, the stick removes the attachment at the same
            // position, and that attachment must come back into the offhand.
            player.setShiftKeyDown(true);
            for (int index = 0; index < 2; index++) {
                // The offhand is emptied on each pass, so the check sees only the item returned
                // from that position.
                player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                handler.interactWire(new NodeConnectionPoint(
                    connection.node1(), connection.node2(), index == 0 ? 0.25F : 0.75F
                ), h.getLevel(), player, stick);
                h.assertTrue(player.getOffhandItem().getCount() == 1
                        && player.getOffhandItem().is(index == 0 ? Items.RED_BANNER
                            : CEEItems.WIRE_DAMPER.get()),
                    "Shift removal did not return the native attachment to the offhand");
            }
            player.setShiftKeyDown(false);
            h.assertTrue(InfrastructureSavedData.load(h.getLevel()).getConnectionData(connection)
                .attachments().isEmpty(), "Stick left stale decorations");
            h.assertTrue(Bridges.get(h.getLevel()).branchIdentity(connection.node1(), connection.node2()) == identity[0],
                "Stick edits rebuilt unchanged electrical topology");
            // The supply of 40 V must reach the load across the decorated wire within 0.04.
            BoardComponentGameTests.near(h, InfrastructureSavedData.load(h.getLevel()).ticker.lastResults
                .getVoltageAt(load, 0, 1), 40.0, 0.04, "Decorated mixed wire supply");
            DynamicGameTests.audit(h);
            h.succeed();
        });
    }

    /**
     * Builds a main-hand use hit at the node's world position on its source block, facing up and
     * not inside the block.
     */
    private static UseOnContext context(GameTestHelper h, Player player, InWorldNode node) {
        return new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(
            node.getPosition(h.getLevel()), Direction.UP, node.sourcePos(), false
        ));
    }
}
