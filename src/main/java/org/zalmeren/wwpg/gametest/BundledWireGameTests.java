/*
 * Game tests for the native duplex bundled-wire spool as it behaves in the combined CEE and PG
 * world. Each test places termination blocks in an empty template, drives the spool through
 * mock-player clicks, and checks results at scheduled tick times. It checks, in order, placement
 * rules, stale selections, derived conductors and costs; then node IDs for every orientation; then
 * power through both conductors and recovery with an empty spool. The click helper asserts that a
 * use is accepted, while result returns the raw outcome so that rejections can be checked.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.CEEDataComponents;
import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.CEEWireInteractionBehaviours;
import com.george_vi.electroenergetics.CEEWireTypes;
import com.george_vi.electroenergetics.config.CEEConfigs;
import com.george_vi.electroenergetics.content.bundled_wire.BundledWireNodeConfigurator;
import com.george_vi.electroenergetics.content.bundled_wire.BundledWireTerminationBlock;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.foundation.nodes.NodeConnectionPoint;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.bridge.Bridges;
import org.zalmeren.wwpg.bridge.WorldBridge;
import org.patryk3211.powergrid.collections.ModdedBlocks;

/**
 * With the prefix turned off, the "empty" template name is used as written instead of being
 * prefixed with the class name.
 */
@GameTestHolder("wwpg_bundle")
@PrefixGameTestTemplate(false)
public final class BundledWireGameTests {
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void duplexLimitsCancellationStaleSelectionAndBlockRemovalRetainNativeCosts(
            GameTestHelper h) {
        BlockPos first = h.absolutePos(new BlockPos(1, 2, 1));
        BlockPos second = first.east(4);
        // far sits ceil(maxLength) + 1 blocks east, so it is always beyond reach; for a max length
        // of 16.0 it is 17 blocks away.
        BlockPos far = first.east((int) Math.ceil(
                CEEWireTypes.DUPLEX.get().getMaxLength()) + 1);
        // All terminations face up with roll and flip false; later steps flip ROLL to create a
        // changed conductor layout.
        BlockState state = CEEBlocks.DUPLEX_WIRE_TERMINATION.getDefaultState()
                .setValue(BundledWireTerminationBlock.FACING, Direction.UP)
                .setValue(BundledWireTerminationBlock.ROLL, false)
                .setValue(BundledWireTerminationBlock.FLIP, false);
        for (BlockPos p : List.of(first, second, far)) {
            h.getLevel().setBlockAndUpdate(p.below(), Blocks.STONE.defaultBlockState());
            h.getLevel().setBlockAndUpdate(p, state);
        }
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        // With a count of 2, any spool consumed by a failed or cancelled attempt shows up in the
        // count checks.
        ItemStack spool = CEEItems.DUPLEX_WIRE_SPOOL.asStack(2);
        // 0x1000 is the cable node at each termination; its conductors are 0x1000 | core, that is
        // 0x1001 and 0x1002 for cores 1 and 2.
        InWorldNodeConnection cable = new InWorldNodeConnection(
                new InWorldNode(0x1000, first), new InWorldNode(0x1000, second));

        h.runAtTickTime(5, () -> {
            // Selects first, then targets far: the attempt must fail and leave the count at 2.
            click(h, player, spool, first);
            h.assertTrue(result(h, player, far) == InteractionResult.FAIL
                    && spool.getCount() == 2, "Overlength duplex cable changed native length validation or cost");
            // A shift-click on second cancels the pending selection; shift is released so later
            // clicks are ordinary.
            player.setShiftKeyDown(true);
            click(h, player, spool, second);
            player.setShiftKeyDown(false);
            h.assertTrue(!spool.has(CEEDataComponents.SELECTED_WIRE_TERMINATION)
                    && spool.getCount() == 2, "Native shift cancellation retained a selection or consumed wire");

            click(h, player, spool, first);
            // Removing the selected block before the second click must fail the placement and also
            // clear the selection; the block is restored afterwards so the next case starts clean.
            h.getLevel().setBlockAndUpdate(first, Blocks.AIR.defaultBlockState());
            h.assertTrue(result(h, player, second) == InteractionResult.FAIL
                    && !spool.has(CEEDataComponents.SELECTED_WIRE_TERMINATION)
                    && spool.getCount() == 2, "Removed first termination retained a stale selection or consumed wire");
            h.getLevel().setBlockAndUpdate(first, state);

            click(h, player, spool, first);
            // Same check, but the selected block stays and only its ROLL changes, which alters the
            // conductor layout.
            h.getLevel().setBlockAndUpdate(first, state.setValue(
                    BundledWireTerminationBlock.ROLL, true));
            h.assertTrue(result(h, player, second) == InteractionResult.FAIL
                    && !spool.has(CEEDataComponents.SELECTED_WIRE_TERMINATION)
                    && spool.getCount() == 2, "Changed conductor layout retained a stale selection");
            h.getLevel().setBlockAndUpdate(first, state);

            // After all the rejected attempts, a normal pair of clicks must still place the cable
            // and consume exactly one spool.
            click(h, player, spool, first);
            click(h, player, spool, second);
            h.assertTrue(spool.getCount() == 1 && InfrastructureSavedData
                    .load(h.getLevel()).isConnected(cable.node1(), cable.node2()),
                    "Valid duplex cable failed after cancelled/invalid placement");
        });
        // By tick 25 the placed cable must have a derived branch for each of its two conductors in
        // the bridge.
        h.runAtTickTime(25, () -> {
            WorldBridge bridge = Bridges.get(h.getLevel());
            for (int core = 1; core <= 2; core++) {
                h.assertTrue(bridge.branchIdentity(
                        new InWorldNode(0x1000 | core, first),
                        new InWorldNode(0x1000 | core, second)) != null,
                        "Native cable has no derived conductor " + core);
            }
            // Destroying with drops enabled must delete the parent cable and drop insulated wire
            // that, summed within 8 blocks, equals exactly the configured wires per spool.
            h.getLevel().destroyBlock(first, true, player);
            h.assertTrue(!InfrastructureSavedData.load(h.getLevel())
                    .isConnected(cable.node1(), cable.node2()),
                    "Removing termination retained the parent cable");
            int drops = h.getLevel().getEntitiesOfClass(ItemEntity.class,
                    new AABB(first).inflate(8)).stream().map(ItemEntity::getItem)
                    .filter(s -> s.is(CEEItems.INSULATED_WIRE.get()))
                    .mapToInt(ItemStack::getCount).sum();
            h.assertTrue(drops == CEEConfigs.server().wiresPerSpool.get(),
                    "Termination removal dropped zero or duplicate conductor costs: " + drops);
        });
        // By tick 40 the derived conductors must also be gone before the final audit.
        h.runAtTickTime(40, () -> {
            WorldBridge bridge = Bridges.get(h.getLevel());
            for (int core = 1; core <= 2; core++) {
                h.assertTrue(bridge.branchIdentity(
                        new InWorldNode(0x1000 | core, first),
                        new InWorldNode(0x1000 | core, second)) == null,
                        "Removed cable retained a derived conductor " + core);
            }
            DynamicGameTests.audit(h);
            h.succeed();
        });
    }

    /**
     * Uses whatever is already in the main hand and returns the outcome without asserting, so
     * callers can require FAIL.
     */
    private static InteractionResult result(GameTestHelper h, Player player, BlockPos pos) {
        return player.getMainHandItem().getItem().useOn(new UseOnContext(
                player, InteractionHand.MAIN_HAND, new BlockHitResult(
                        pos.getCenter(), Direction.UP, pos, false)));
    }

    /**
     * Checks that the native bundle helper maps every orientation and
     * conductor to a node registered for that orientation.
     */
    @GameTest(template = "empty", timeoutTicks = 30)
    public static void nativeBundleNodeHelpersMatchEveryRegisteredOrientation(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(1, 2, 1));
        for (Direction facing : Direction.values()) {
            for (boolean roll : new boolean[] { false, true }) {
                for (boolean flip : new boolean[] { false, true }) {
                    // Node IDs registered for this exact facing, roll and flip.
                    Map<Integer, Vec3> registered = BundledWireNodeConfigurator.getNodesFor(facing, roll, flip);
                    for (int conductor = 0; conductor <= 2; conductor++) {
                        // getWireNodeFor receives no facing, so for each roll, flip and conductor
                        // 0 to 2 the same ID must appear in the registered map of all six facings.
                        InWorldNode node = BundledWireNodeConfigurator
                                .getWireNodeFor(pos, roll, flip, conductor);
                        h.assertTrue(registered.containsKey(node.id()),
                                "Native bundle helper selected an unregistered ID " + node.id()
                                        + " for " + facing + " / " + roll + " / " + flip
                                        + " / " + conductor);
                    }
                }
            }
        }
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void nativeDuplexSpoolConnectsBothConductorsAndRecoversOnce(
            GameTestHelper h) {
        // Layout runs east in a line: source, first 3 blocks on, second 4 beyond first, and load 3
        // beyond second.
        BlockPos source = h.absolutePos(new BlockPos(1, 2, 1));
        BlockPos first = source.east(3);
        BlockPos second = first.east(4);
        BlockPos load = second.east(3);
        for (BlockPos pos : new BlockPos[] { source, first, second, load }) {
            h.getLevel().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        }
        h.getLevel().setBlockAndUpdate(source,
                ModdedBlocks.CREATIVE_VOLTAGE_SOURCE.getDefaultState());
        h.getLevel().setBlockAndUpdate(load, CEEBlocks.INDICATOR_BULB.getDefaultState());
        for (BlockPos pos : new BlockPos[] { first, second }) {
            h.getLevel().setBlockAndUpdate(pos, CEEBlocks.DUPLEX_WIRE_TERMINATION
                    .getDefaultState()
                    .setValue(BundledWireTerminationBlock.FACING, Direction.UP)
                    .setValue(BundledWireTerminationBlock.ROLL, false)
                    .setValue(BundledWireTerminationBlock.FLIP, false));
        }
        InWorldNodeConnection cable = new InWorldNodeConnection(
                new InWorldNode(0x1000, first), new InWorldNode(0x1000, second));
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        ItemStack spool = CEEItems.DUPLEX_WIRE_SPOOL.asStack(2);
        h.runAtTickTime(5, () -> {
            // The source is set with 10, the value the load voltage is later compared with.
            ShowroomTools.pgSource(h, source, 10);
            // Source terminals 0 and 1 feed conductors 0x1001 and 0x1002 at first; at second,
            // 0x1001 goes to load terminal 0 and 0x1002 to load terminal 1.
            WiringGameTests.connect(h, source, 0, first, 0x1001, true);
            WiringGameTests.connect(h, source, 1, first, 0x1002, false);
            WiringGameTests.connect(h, second, 0x1001, load, 0, false);
            WiringGameTests.connect(h, second, 0x1002, load, 1, true);

            click(h, player, spool, first);
            click(h, player, spool, second);
            InfrastructureSavedData sd = InfrastructureSavedData.load(h.getLevel());
            h.assertTrue(sd.isConnected(cable.node1(), cable.node2()),
                    "Published duplex spool accepted both clicks but created no cable");
            // A completed placement takes one spool from the stack of 2 and puts one empty spool
            // into the inventory.
            h.assertTrue(spool.getCount() == 1 && player.getInventory().countItem(
                    CEEItems.EMPTY_SPOOL.get()) == 1,
                    "Duplex placement must consume one spool and return one empty spool");
            h.assertTrue(!spool.has(CEEDataComponents.SELECTED_WIRE_TERMINATION),
                    "Completed duplex selection was retained");
            // Repeating the same pair must be rejected with FAIL and leave the count at 1.
            click(h, player, spool, first);
            h.assertTrue(spool.getItem().useOn(new UseOnContext(player,
                    InteractionHand.MAIN_HAND, new BlockHitResult(
                            second.getCenter(), Direction.UP, second, false)))
                    == InteractionResult.FAIL, "Duplicate duplex cable should retain native rejection feedback");
            h.assertTrue(spool.getCount() == 1,
                    "Duplicate duplex placement consumed another spool");
        });
        h.runAtTickTime(30, () -> {
            // The reading across load terminals 0 and 1 must be within 0.01 of the source's 10,
            // which shows both conductors carrying current.
            BoardComponentGameTests.near(h, InfrastructureSavedData.load(h.getLevel()).ticker.lastResults
                    .getVoltageAt(load, 0, 1), 10, 0.01,
                    "Duplex conductors did not carry mixed supply and return");
            ItemStack empty = CEEItems.EMPTY_SPOOL.asStack();
            // Putting the empty spool in the main hand replaces the held duplex stack, so the one
            // duplex spool counted afterwards must be the one returned by recovery.
            player.setItemInHand(InteractionHand.MAIN_HAND, empty);
            CEEWireInteractionBehaviours.EMPTY_SPOOL.get().interactWire(
                    new NodeConnectionPoint(cable.node1(), cable.node2(), 0.5f), h.getLevel(),
                    player, empty);
            InfrastructureSavedData sd = InfrastructureSavedData.load(h.getLevel());
            h.assertTrue(!sd.isConnected(cable.node1(), cable.node2())
                    && empty.isEmpty() && player.getInventory().countItem(
                            CEEItems.DUPLEX_WIRE_SPOOL.get()) == 1,
                    "Native recovery failed to remove exactly one duplex cable and return one spool");
        });
        h.runAtTickTime(45, () -> {
            // After recovery the load must read 0 within 1e-5.
            BoardComponentGameTests.near(h, InfrastructureSavedData.load(h.getLevel()).ticker.lastResults
                    .getVoltageAt(load, 0, 1), 0, 1e-5,
                    "Recovered duplex left ghost power");
            DynamicGameTests.audit(h);
            h.succeed();
        });
    }

    /**
     * Puts the stack in the main hand first, because UseOnContext reads its item from there, then
     * fails the test unless the use is consumed.
     */
    static void click(GameTestHelper h, Player player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        h.assertTrue(stack.getItem().useOn(new UseOnContext(
                player, InteractionHand.MAIN_HAND, new BlockHitResult(
                        pos.getCenter(), Direction.UP, pos, false)))
                .consumesAction(), "Native duplex item rejected the termination");
    }
}
