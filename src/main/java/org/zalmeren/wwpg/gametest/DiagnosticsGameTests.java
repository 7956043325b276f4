/*
 * Game tests for the bridge's read-only diagnostics. The first wires a creative voltage source to
 * a 1000-ohm resistor, records the node counts and status, calls describe, and then checks the
 * text and that counts, status and the 13 V load reading are unchanged. The second describes a
 * far, unloaded coordinate and checks that it reports waiting, gives no voltage and leaves the
 * chunk unloaded. The third wires a CEE battery to a circuit board and a panel voltmeter and
 * checks slot names, component uuids, pads and topology history in the output.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelBlock;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelSlot;
import com.george_vi.electroenergetics.content.electrical_panel.attachments.CEEPanelAttachmentTypes;
import com.george_vi.electroenergetics.content.electrical_panel.attachments.PanelAttachment;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.bridge.Bridges;
import org.patryk3211.powergrid.circuits.circuitboard.CircuitBoardBlockEntity;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;

/**
 * Read-only diagnostics must describe a real model without disturbing it.
 */
@GameTestHolder("wwpg_stationary")
@PrefixGameTestTemplate(false)
public final class DiagnosticsGameTests {

    @GameTest(template = "empty", timeoutTicks = 80)
    public static void diagnosticsReadNativePgModelsWithoutCreatingCompatibilityTopology(GameTestHelper h) {
        // Each block gets stone placed beneath it first.
        BlockPos source = h.absolutePos(new BlockPos(1, 3, 1));
        BlockPos load = source.east(3);
        for (BlockPos pos : new BlockPos[]{source, load}) {
            h.getLevel().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        }
        h.getLevel().setBlockAndUpdate(source, ModdedBlocks.CREATIVE_VOLTAGE_SOURCE.getDefaultState());
        h.getLevel().setBlockAndUpdate(load, ModdedBlocks.CREATIVE_RESISTOR.getDefaultState());
        // Configuration and wiring run at tick 5, and the checks run at tick 30, after the network
        // has had time to solve.
        h.runAtTickTime(5, () -> {
            ShowroomTools.pgSource(h, source, 13);
            ShowroomTools.resistance(h, load, 1000);
            WiringGameTests.connect(h, source, 0, load, 0, true);
            WiringGameTests.connect(h, source, 1, load, 1, true);
        });
        h.runAtTickTime(30, () -> {
            var bridge = Bridges.get(h.getLevel());
            var world = GlobalElectricNetworks.getWorldNetworks(h.getLevel());
            var infrastructure = InfrastructureSavedData.load(h.getLevel());
            // The PG node count, the CEE node count and the status are taken before describe, so
            // later comparisons isolate any effect that describe has.
            int nodes = world.globalExternalNodes.size();
            int ceeNodes = infrastructure.getNodes().size();
            String before = bridge.status();
            String description = String.join("\n", bridge.describe(source));
            h.assertTrue(description.contains("block=powergrid:creative_voltage_source")
                            && description.contains("readiness=ready")
                            && description.contains("nativePG=true")
                            && description.contains("terminal:0") && description.contains("terminal:1"),
                    "Native PG diagnostic omitted its identity or terminals: " + description);
            // The expected backend uses the same property and default as the other tests.
            h.assertTrue(description.contains("backend=" + System.getProperty("wwpg.test.backend", "NATIVE")),
                    "Native diagnostic omitted the actual solver: " + description);
            h.assertTrue(world.globalExternalNodes.size() == nodes
                            && infrastructure.getNodes().size() == ceeNodes
                            && before.equals(bridge.status()),
                    "Read-only diagnostics changed electrical topology or created a CEE endpoint");
            // The load must read 13 V within 0.013 V, or 0.1%.
            BoardComponentGameTests.near(h, StationaryNetherGameTests.voltage(h.getLevel(), load), 13, 0.013,
                    "Native circuit after diagnostics");
            DynamicGameTests.audit(h);
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 30)
    public static void diagnosticOfUnloadedCoordinatesDoesNotLoadChunksOrInventReadings(GameTestHelper h) {
        // Block 14,000,000 lies in chunk 875000 on both axes, far from anything the test loads.
        BlockPos pos = new BlockPos(14_000_000, 64, 14_000_000);
        var source = h.getLevel().getChunkSource();
        // Shifting right by 4 converts block coordinates to chunk coordinates; getChunkNow only
        // reports a loaded chunk and never loads one.
        h.assertTrue(source.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null,
                "Diagnostic target must start unloaded");
        String description = String.join("\n", Bridges.get(h.getLevel()).describe(pos));
        h.assertTrue(description.contains("block=unloaded")
                        && description.contains("readiness=waiting-for-block-chunk")
                        && !description.contains("voltage="),
                "Unloaded coordinates were given an invented measurement: " + description);
        // The same probe runs again after describe to show that the call did not load the chunk.
        h.assertTrue(source.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null,
                "Diagnostic command loaded its target chunk");
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void diagnosticsIdentifyPanelSlotsAndStableBoardComponentPads(GameTestHelper h) {
        BlockPos source = h.absolutePos(new BlockPos(1, 3, 1));
        BlockPos board = source.east(3);
        BlockPos panel = source.south(3);
        for (BlockPos pos : new BlockPos[]{source, board, panel}) {
            h.getLevel().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        }
        h.getLevel().setBlockAndUpdate(source, CEEBlocks.CREATIVE_BATTERY.getDefaultState());
        h.getLevel().setBlockAndUpdate(board, ModdedBlocks.CIRCUIT_BOARD.getDefaultState());
        h.getLevel().setBlockAndUpdate(panel, CEEBlocks.ELECTRICAL_PANEL.getDefaultState()
                .setValue(ElectricalPanelBlock.FACING, Direction.NORTH));
        h.runAtTickTime(5, () -> {
            // The battery is scrolled to 10_000 before the board and panel are set up.
            ShowroomTools.scroll(h, source, 10_000);
            ((CircuitBoardBlockEntity) h.getLevel().getBlockEntity(board))
                    .setSchematic(BoardWorkflowGameTests.viaLabelBoard());
            PanelAttachment meter = PanelGameTests.insert(h, panel, CEEPanelAttachmentTypes.VOLTMETER.get(),
                    ElectricalPanelSlot.THIRD_LEFT);
            for (int index = 0; index < 2; index++) {
                // The terminals cross: index 0 links battery terminal 1 to board pad 0 and meter
                // node 0, and index 1 links terminal 0 to pad 1 and meter node 1.
                WiringGameTests.connect(h, source, 1 - index, board, index, false);
                WiringGameTests.connect(h, source, 1 - index, panel, meter.nodes[index].id(), false);
            }
        });
        // The checks run 30 ticks after wiring, once the panel and board have joined the network.
        h.runAtTickTime(35, () -> {
            var bridge = Bridges.get(h.getLevel());
            String panelText = String.join("\n", bridge.describe(panel));
            h.assertTrue(panelText.contains("panel slot=THIRD_LEFT")
                            && panelText.contains("type=electroenergetics:voltmeter")
                            && panelText.contains("identity=block:"),
                    "Panel slot/terminal identity missing: " + panelText);
            String boardText = String.join("\n", bridge.describe(board));
            var actualBoard = (CircuitBoardBlockEntity) h.getLevel().getBlockEntity(board);
            // Every component on the live board must appear by uuid, so a pad that is renamed or
            // omitted fails the check.
            for (var component : actualBoard.getComponentsStream().toList()) {
                h.assertTrue(boardText.contains("uuid=" + component.uuid),
                        "Native component identity missing: " + boardText);
            }
            h.assertTrue(boardText.contains("/pad:")
                            && boardText.contains("board component=powergrid:resistor")
                            && boardText.contains("board component=powergrid:label"),
                    "Board electrical and assembly details missing: " + boardText);
            // Topology history must be non-empty, which requires at least one recorded topology
            // change since the wiring.
            h.assertTrue(!bridge.topologyHistory().isEmpty() && bridge.status().contains("lastTopologyTick="),
                    "Missing topology diagnostics");
            DynamicGameTests.audit(h);
            h.succeed();
        });
    }
}
