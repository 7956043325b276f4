/*
 * Builds, wires and checks a saved showroom of electrical stations near a fixed overworld origin,
 * run as one game test in two phases chosen by a system property. The SETUP phase places the
 * floor, nine example-device stations, a panel station, a circuit-board station and a tool chest.
 * Once every endpoint reports it can be wired, SETUP configures sources, wires and attachments;
 * the VERIFY phase skips building and configuring and checks only what was saved with the world.
 * Both phases then measure with controls on, switch every control off and re-measure, switch them
 * back and re-measure, then save the world, set spawn and write a JSON manifest. Every helper
 * derives positions from station() and the upstream position methods, so building, wiring,
 * checking and the manifest all follow the same index conventions.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.CEERegistries;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelBlock;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelBlockEntity;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelSlot;
import com.george_vi.electroenergetics.content.electrical_panel.attachments.PanelAttachment;
import com.george_vi.electroenergetics.content.electrical_panel.attachments.PanelAttachmentType;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.simibubi.create.AllItems;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.ElementResult;
import org.zalmeren.wwpg.api.ElementState;
import org.zalmeren.wwpg.api.MeasurementStatus;
import org.zalmeren.wwpg.api.WWPGApi;
import org.zalmeren.wwpg.api.neoforge.ElectricalCapabilities;
import org.zalmeren.wwpg.api.neoforge.ElectricalMeasurements;
import org.zalmeren.wwpg.extension.ApiTerminals;
import org.patryk3211.powergrid.circuits.circuitboard.CircuitBoardBlockEntity;
import org.patryk3211.powergrid.circuits.circuitboard.IncompleteCircuitItem;
import org.patryk3211.powergrid.circuits.components.Component;
import org.patryk3211.powergrid.circuits.components.ComponentRegistry;
import org.patryk3211.powergrid.circuits.components.Components;
import org.patryk3211.powergrid.circuits.components.ResistorComponent;
import org.patryk3211.powergrid.circuits.schematic.CircuitSchematic;
import org.patryk3211.powergrid.circuits.schematic.PlacedComponent;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.collections.ModdedConfigs;
import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.electricity.electricswitch.SwitchBlock;
import org.patryk3211.powergrid.electricity.electricswitch.SwitchBlockEntity;

/**
 * Static-only holder for the workshop game test; the template prefix is turned off so the plain
 * "empty" template name is used as given.
 */
@GameTestHolder("wwpg_api_world")
@PrefixGameTestTemplate(false)
public final class ExtensionApiWorldGameTests {
    /**
     * Every workshop position derives from this point. The cleanup box in the test method and the
     * chunk range 562..567 in force() and writeManifest are hard-coded from it, so moving it means
     * changing those numbers too.
     */
    public static final BlockPos ORIGIN = new BlockPos(9_000, 64, 9_000);
    /**
     * Resolves to (9004, 64, 8995), just north of the first row of stations and beside the
     * entrance sign and tool chest, which sit at z offset -3.
     */
    public static final BlockPos SPAWN = ORIGIN.offset(4, 0, -5);

    /**
     * One station's layout: a supply at source, the device under test 6 blocks east, an optional
     * resistor 12 east and a voltage meter 12 east and 3 south.
     */
    private record Station(int index, BlockPos source, BlockPos device, BlockPos load,
                           BlockPos gauge) {}
    /**
     * Used both as an item id (installed into the panel and stocked in the chest) and as a panel
     * attachment type key.
     */
    private static final ResourceLocation PANEL = id("wwpg_api_upstream",
            "panel_storage_indicator");
    /**
     * Used both as an item id and as a circuit component id, which is how the placed shunt is
     * found again on the board.
     */
    private static final ResourceLocation SHUNT = id("wwpg_api_upstream", "api_shunt");
    /**
     * Station index i is the position of its kind here, and the kind is also the block path in the
     * example namespace. The array length drives every station loop, so NAMES, SIGN_NAMES and
     * INSTRUCTIONS must keep the same length and order.
     */
    private static final String[] KINDS = {
            "load", "source", "ac_source", "capacitor", "inductor",
            "diode", "transformer", "voltage_control", "current_control"
    };
    /**
     * Display names that appear only in the manifest records.
     */
    private static final String[] NAMES = {
            "Parallel variable load", "API DC supply", "API AC supply",
            "Saved capacitor", "Saved inductor", "Forward diode",
            "Ideal transformer", "Controlled voltage", "Controlled current"
    };
    /**
     * Sign headers; buildGeneral prefixes each with the station code, for example "A01 LOAD".
     */
    private static final String[] SIGN_NAMES = {
            "LOAD", "DC SOURCE", "AC SOURCE", "CAPACITOR", "INDUCTOR",
            "DIODE", "TRANSFORMER", "VOLT CONTROL", "AMP CONTROL"
    };
    /**
     * Three player-facing lines per station, printed on the station sign and copied into the
     * manifest's instructions array.
     */
    private static final String[][] INSTRUCTIONS = {
            {"Sneak-click load", "20 V / 0.4 A / 8 W", "Re-enable to reset"},
            {"Sneak-click source", "Native load: 20 V", "Re-enable to reset"},
            {"Sneak-click source", "50 Hz / 14.14 Vrms", "Load lights: 4 W"},
            {"Sneak-click green", "Stored: 20 -> 10 V", "Feed OFF: discharges"},
            {"Toggle gold feed", "20 V / about 0.2 A", "Feed ON to reset"},
            {"Toggle gold feed", "Forward: about 19 V", "Reverse wires: OFF"},
            {"Sneak-click copper", "40 V -> 10 V output", "Restore ratio 2"},
            {"Sneak-click purple", "40 V -> 0 V output", "Re-enable to reset"},
            {"Sneak-click orange", "-20 V / 0.2 A", "Re-enable to reset"}
    };

    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    /**
     * Lays stations out in a grid three columns wide, 22 blocks apart on x, with rows 20 blocks
     * apart on z. For index 4 the column is 4 % 3 = 1 and the row is 4 / 3 = 1, so the source is
     * ORIGIN + (22, 0, 20), the device is at +28, the load at +34 and the gauge at (34, 0, 23).
     * Index 8 lands at (44, 0, 40).
     */
    private static Station station(int index) {
        BlockPos source = ORIGIN.offset((index % 3) * 22, 0, (index / 3) * 20);
        return new Station(index, source, source.east(6), source.east(12),
                source.offset(12, 0, 3));
    }

    /**
     * The two upstream stations sit 60 blocks south of the station grid, the panel one in column 0
     * and the board one in column 1. Each keeps its main block 7 blocks east of its supply block.
     */
    private static BlockPos panelOrigin() { return ORIGIN.south(60); }
    private static BlockPos panelPosition() { return panelOrigin().east(7); }
    private static BlockPos boardOrigin() { return ORIGIN.offset(22, 0, 60); }
    private static BlockPos boardPosition() { return boardOrigin().east(7); }

    /**
     * The 600-tick timeout has to cover the readiness wait plus 390 idle ticks (410 in the VERIFY
     * phase) spread across the sequence.
     */
    @GameTest(template = "empty", timeoutTicks = 600)
    public static void buildAndVerifyPublicExtensionWorkshop(GameTestHelper h) {
        // Only the exact value "VERIFY" selects the restore phase. A missing property or any other
        // value runs the full setup.
        boolean restore = "VERIFY".equals(System.getProperty(
                "wwpg.test.restartPhase", "SETUP"));
        ModdedConfigs.server().electricity.solver.multiTicks.set(16);
        // Chunks are forced and loaded before anything is placed, so block writes and block
        // entities land in ticking chunks.
        force(h.getLevel());
        // Fails before any block is placed if either extension's blocks or items are not
        // registered.
        requireExamples(h);
        // Building happens only in SETUP; the VERIFY run works on the blocks, wires and
        // configuration saved by the earlier run.
        if (!restore) {
            buildFloor(h);
            buildGeneral(h);
            buildUpstream(h);
            tools(h);
        }
        // thenWaitUntil re-runs the readiness check every tick until none of its assertions
        // throws, so configuring never starts on an endpoint that cannot yet accept wires.
        h.startSequence()
                .thenWaitUntil(() -> requireWorkshopReady(h))
                .thenExecute(() -> {
                    // In restore mode the saved sources, wires and attachments are kept as they
                    // are and only measured.
                    if (restore) return;
                    configureGeneral(h);
                    configureUpstream(h);
                })
                .thenIdle(restore ? 150 : 130)
                .thenExecute(() -> verify(h, false))
                .thenIdle(10)
                .thenExecute(() -> changeControls(h, true))
                .thenIdle(80)
                .thenExecute(() -> verify(h, true))
                .thenIdle(10)
                .thenExecute(() -> changeControls(h, false))
                .thenIdle(160)
                .thenExecute(() -> {
                    // Last check with every control switched back on, so the saved world and the
                    // manifest reflect the powered state.
                    verify(h, false);
                    // The box spans offsets -12..+76 from ORIGIN, a little wider than the floor
                    // (-8..+72), so wire items dropped during building are removed.
                    ExampleWorldGameTests.cleanDroppedWireItems(h.getLevel(),
                            new AABB(8_988, 62, 8_988, 9_076, 80, 9_076));
                    // The spawn and creative mode are written into world data so that opening the
                    // saved world puts a player at the entrance.
                    h.getLevel().setDefaultSpawnPos(SPAWN, 0f);
                    h.getLevel().getServer().getWorldData().setGameType(GameType.CREATIVE);
                    // The manifest reads every station again, so it must run after the final
                    // verify, while all controls are on.
                    writeManifest(h, restore);
                    DynamicGameTests.audit(h);
                    // Saving data storage writes the forced-chunk data marked dirty by force();
                    // the chunk save then writes the built blocks to disk.
                    h.getLevel().getDataStorage().save();
                    h.getLevel().getChunkSource().save(true);
                    WorldWidePowerGrid.LOGGER.info(
                            "WWPG_API_WORKSHOP_PASSED: phase={}; nine general devices, "
                                    + "native panel storage indicator and assembled PG shunt; "
                                    + "real wiring and ON/OFF/reset checks",
                            restore ? "VERIFY" : "SETUP");
                })
                .thenSucceed();
    }

    /**
     * Gathers every endpoint the configure steps will wire. Source and device are always included,
     * the load only for indices 5 and up, and the gauge for every index except 2. The upstream
     * supplies, switches, panel, board position and meter are added as well. Any endpoint for
     * which ApiTerminals.canWire is false throws, which makes the enclosing thenWaitUntil retry on
     * the next tick.
     */
    private static void requireWorkshopReady(GameTestHelper h) {
        ArrayList<BlockPos> positions = new ArrayList<>();
        for (int i = 0; i < KINDS.length; i++) {
            Station s = station(i);
            positions.add(s.source); positions.add(s.device);
            if (hasSeparateLoad(i)) positions.add(s.load);
            // Station 2 (AC supply) gets no gauge in buildGeneral, so it is skipped here too.
            if (i != 2) positions.add(s.gauge);
        }
        positions.addAll(List.of(panelOrigin(), panelOrigin().east(3),
                panelPosition(), boardOrigin(), boardOrigin().east(3), boardPosition(),
                boardPosition().south(3)));
        for (BlockPos pos : positions) {
            h.assertTrue(ApiTerminals.canWire(h.getLevel(), pos),
                    "Waiting for Workshop chunk/entity readiness and retired ownership at " + pos);
        }
        // Reached only when all assertions above passed, so this line marks the tick at which
        // configuring may begin.
        WorldWidePowerGrid.LOGGER.info(
                "WWPG_API_WORKSHOP_READY: phase={}; all station endpoints ticking, "
                        + "entities loaded, no pending retirement",
                System.getProperty("wwpg.test.restartPhase", "SETUP"));
    }

    /**
     * Checks each of the nine example blocks by kind and then both upstream item ids. The first
     * missing entry fails the test with its own message.
     */
    private static void requireExamples(GameTestHelper h) {
        for (String kind : KINDS) {
            h.assertTrue(BuiltInRegistries.BLOCK.containsKey(id("wwpg_api_example", kind)),
                    "Missing independent example block: " + kind);
        }
        h.assertTrue(BuiltInRegistries.ITEM.containsKey(PANEL)
                        && BuiltInRegistries.ITEM.containsKey(SHUNT),
                "Install both independent example jars for the workshop");
    }

    /**
     * setChunkForced adds the ticket and getChunk loads the chunk at once. Marking the
     * forced-chunks saved data dirty makes the next data-storage save persist the tickets.
     */
    private static void force(ServerLevel level) {
        // Chunks 562..567 on both axes cover the whole workshop floor around ORIGIN.
        for (int x = 562; x <= 567; x++) for (int z = 562; z <= 567; z++) {
            level.setChunkForced(x, z, true);
            level.getChunk(x, z);
        }
        level.getDataStorage()
                .computeIfAbsent(ForcedChunksSavedData.factory(), "chunks").setDirty();
    }

    /**
     * Public hook for a server-stopping event. It re-applies the same 6 x 6 chunk tickets on the
     * overworld so they are present when the world is saved at shutdown.
     */
    public static void preserveForExport(ServerStoppingEvent event) {
        force(event.getServer().overworld());
        WorldWidePowerGrid.LOGGER.info(
                "WWPG_API_WORKSHOP_NATIVE_TICKETS_SAVED: restored workshop tickets after GameTest cleanup");
    }

    /**
     * Replaces the layer just below ORIGIN over an 81 x 81 square (offsets -8..72). A block turns
     * white where x % 22 == 18 or z % 20 == 15, giving stripes at x offsets 18, 40 and 62 and z
     * offsets 15, 35 and 55 between the station cells. Negative offsets never match because Java's
     * % keeps the sign, so -4 % 22 is -4.
     */
    private static void buildFloor(GameTestHelper h) {
        for (int x = -8; x <= 72; x++) for (int z = -8; z <= 72; z++)
            ShowroomTools.put(h, ORIGIN.offset(x, -1, z),
                    x % 22 == 18 || z % 20 == 15
                            ? Blocks.WHITE_CONCRETE : Blocks.SMOOTH_STONE);
        ServerLevel level = h.getLevel();
        // Setting the time to 6000 and turning off the daylight and weather cycles keeps the
        // showroom at a fixed time with clear weather. The 1_000_000-tick clear duration keeps
        // rain from starting later.
        level.setDayTime(6_000);
        ((GameRules.BooleanValue) level.getGameRules()
                .getRule(GameRules.RULE_DAYLIGHT)).set(false, level.getServer());
        ((GameRules.BooleanValue) level.getGameRules()
                .getRule(GameRules.RULE_WEATHER_CYCLE)).set(false, level.getServer());
        level.setWeatherParameters(0, 1_000_000, false, false);
        ShowroomTools.sign(h, ORIGIN.offset(6, 0, -3), "API WORKSHOP",
                "Goggles / tools", "9 API / 2 native", "Follow white paths");
    }

    /**
     * Places the example block registered under the given kind, so the kind must be one of the
     * names checked in requireExamples.
     */
    private static void example(GameTestHelper h, BlockPos position, String kind) {
        ShowroomTools.put(h, position,
                BuiltInRegistries.BLOCK.get(id("wwpg_api_example", kind)));
    }

    /**
     * Stations 1 (DC) and 2 (AC) are example sources themselves, so their measured and lit block
     * is the source position, not the device position.
     */
    private static boolean isDirectSource(int index) {
        return index == 1 || index == 2;
    }

    /**
     * Indices 5..8 (diode, transformer, voltage control, current control) drive a separate
     * creative resistor at the load position, and their gauge reads that resistor.
     */
    private static boolean hasSeparateLoad(int index) {
        return index >= 5;
    }

    /**
     * Chooses one of three supply layouts per station. Station 0 uses a battery feeding the
     * example load. Stations 1 and 2 make the example source the station's subject, with a
     * resistor (DC) or an example load (AC) as the device. Every other station uses an example
     * "source" feeding the device named by its kind.
     */
    private static void buildGeneral(GameTestHelper h) {
        for (int i = 0; i < KINDS.length; i++) {
            Station s = station(i);
            if (i == 0) {
                ShowroomTools.put(h, s.source, CEEBlocks.CREATIVE_BATTERY.get());
                example(h, s.device, "load");
            } else if (isDirectSource(i)) {
                example(h, s.source, KINDS[i]);
                // The AC station drives an example load, because verify reads load_a power and
                // light from that device.
                if (i == 2) example(h, s.device, "load");
                else ShowroomTools.put(h, s.device,
                        ModdedBlocks.CREATIVE_RESISTOR.get());
            } else {
                example(h, s.source, "source");
                example(h, s.device, KINDS[i]);
            }
            if (hasSeparateLoad(i)) ShowroomTools.put(h, s.load,
                    ModdedBlocks.CREATIVE_RESISTOR.get());
            // Every station except the AC one gets a voltage meter, matching the readiness check
            // and the gauge wiring.
            if (i != 2) ShowroomTools.put(h, s.gauge, ModdedBlocks.VOLTAGE_METER.get());
            // The code is the one-based index padded to two digits, so index 0 gives "A01" and
            // index 8 gives "A09". The sign stands 5 blocks south of the device.
            ShowroomTools.sign(h, s.device.south(5), "A" + "%02d".formatted(i + 1)
                    + " " + SIGN_NAMES[i], INSTRUCTIONS[i][0], INSTRUCTIONS[i][1],
                    INSTRUCTIONS[i][2]);
            // The second sign, 2 blocks north of the supply, is labelled for the battery at
            // station 0 and for the gold feed everywhere else.
            ShowroomTools.sign(h, s.source.north(2), i == 0 ? "CEE SUPPLY"
                            : "GOLD FEED", "Empty-hand read", "Sneak-click toggles",
                    "Restore ON");
        }
    }

    /**
     * Connects two terminals of the measured block to gauge terminals 0 and 1, with the last flag
     * passed as false for the first wire and true for the second.
     */
    private static void gauge(GameTestHelper h, Station s, BlockPos measured,
                              int first, int second) {
        ShowroomTools.wire(h, measured, first, s.gauge, 0, false);
        ShowroomTools.wire(h, measured, second, s.gauge, 1, true);
    }

    private static void configureGeneral(GameTestHelper h) {
        // Station 1's device is the creative resistor placed in buildGeneral. It and the four
        // separate loads are all set to 100 before any wiring.
        ShowroomTools.resistance(h, station(1).device, 100);
        for (int i = 5; i < KINDS.length; i++)
            ShowroomTools.resistance(h, station(i).load, 100);
        for (int i = 0; i < KINDS.length; i++) {
            Station s = station(i);
            if (i == 0) {
                // Station 0's battery gets its scroll value before it is wired to the example
                // load.
                ShowroomTools.scroll(h, s.source, 20_000);
                // Station 0 crosses the pairing: battery terminal 1 goes to device terminal 0 and
                // battery terminal 0 to device terminal 1, unlike the straight 0-0 and 1-1 pairing
                // used by the general branch.
                ShowroomTools.wire(h, s.source, 1, s.device, 0, true);
                ShowroomTools.wire(h, s.source, 0, s.device, 1, false);
            } else if (i == 5) {
                ShowroomTools.wire(h, s.source, 0, s.device, 0, false);
                ShowroomTools.wire(h, s.device, 1, s.load, 0, true);
                ShowroomTools.wire(h, s.source, 1, s.load, 1, false);
            } else {
                // The general pairing is straight (0-0, 1-1), and the flag swaps with parity. For
                // index 6 the first wire gets true and the second false; for index 7 the reverse.
                ShowroomTools.wire(h, s.source, 0, s.device, 0, i % 2 == 0);
                ShowroomTools.wire(h, s.source, 1, s.device, 1, i % 2 != 0);
                if (hasSeparateLoad(i)) {
                    // Devices with a separate load expose output terminals 2 and 3, which feed the
                    // resistor's terminals 0 and 1.
                    ShowroomTools.wire(h, s.device, 2, s.load, 0, true);
                    ShowroomTools.wire(h, s.device, 3, s.load, 1, false);
                }
            }
            // The gauge reads the separate load where there is one, otherwise the device itself.
            if (i != 2) gauge(h, s, hasSeparateLoad(i) ? s.load : s.device, 0, 1);
        }
    }

    /**
     * Places the fixed blocks of both upstream stations. The circuit board itself is not placed
     * here; configureUpstream assembles and places it later.
     */
    private static void buildUpstream(GameTestHelper h) {
        ShowroomTools.put(h, panelOrigin(),
                ModdedBlocks.CREATIVE_VOLTAGE_SOURCE.get());
        ShowroomTools.put(h, panelOrigin().east(3), ModdedBlocks.LV_SWITCH.get());
        // The panel is placed directly with FACING set to NORTH because configureUpstream installs
        // the attachment by clicking the panel's north face.
        h.getLevel().setBlockAndUpdate(panelPosition(),
                CEEBlocks.ELECTRICAL_PANEL.getDefaultState()
                        .setValue(ElectricalPanelBlock.FACING, Direction.NORTH));
        ShowroomTools.sign(h, panelPosition().south(5), "A10 CEE ADD-ON",
                "Native storage lamp", "70 V: visible ON", "Feed switch: OFF/ON");
        ShowroomTools.put(h, boardOrigin(), CEEBlocks.CREATIVE_BATTERY.get());
        ShowroomTools.put(h, boardOrigin().east(3), ModdedBlocks.LV_SWITCH.get());
        ShowroomTools.put(h, boardPosition().south(3), ModdedBlocks.VOLTAGE_METER.get());
        ShowroomTools.sign(h, boardPosition().south(5), "A11 PG ADD-ON",
                "Assembled API shunt", "20 V / about 0.2 A", "Feed switch: OFF/ON");
    }

    /**
     * The order matters. The panel source is set and its feed closed, then the attachment item is
     * installed by a mock player, and only then are wires run to the attachment's node ids, which
     * exist only after installation. The board station follows the same pattern, with the board
     * placed before any wire reaches it.
     */
    private static void configureUpstream(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ShowroomTools.pgSource(h, panelOrigin(), 70);
        setFeed(h, panelOrigin().east(3), true);
        ElectricalPanelSlot slot = ElectricalPanelSlot.THIRD_LEFT;
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(PANEL));
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit point is the panel's lower corner plus the slot's centre on x and y, with z =
        // 0.1, just inside the low-z face, which is the north face the hit result names.
        Vec3 point = Vec3.atLowerCornerOf(panelPosition())
                .add(slot.center.x, slot.center.y, 0.1);
        ItemInteractionResult installed = level.getBlockState(panelPosition())
                .useItemOn(stack, level, player, InteractionHand.MAIN_HAND,
                        new BlockHitResult(point, Direction.NORTH, panelPosition(), false));
        // A successful install must both report SUCCESS and consume the single item from the
        // stack.
        h.assertTrue(installed == ItemInteractionResult.SUCCESS && stack.isEmpty(),
                "Native panel item installation failed");
        PanelAttachment attachment = panelAttachment(h);
        ShowroomTools.wire(h, panelOrigin(), 0, panelOrigin().east(3), 0, true);
        // The feed switch sits between source terminal 0 and attachment node 0, so opening the
        // switch breaks the attachment's supply.
        ShowroomTools.wire(h, panelOrigin().east(3), 1, panelPosition(),
                attachment.nodes[0].id(), false);
        ShowroomTools.wire(h, panelOrigin(), 1, panelPosition(),
                attachment.nodes[1].id(), true);
        // The board battery is configured, its feed closed and the board placed before any board
        // wiring, since the wires need the board block to exist.
        ShowroomTools.scroll(h, boardOrigin(), 20_000);
        setFeed(h, boardOrigin().east(3), true);
        assembleBoard(h);
        // The battery feeds the board through the switch (battery 1, switch, board 0) and returns
        // directly to board 1. The meter then reads board terminals 0 and 1.
        ShowroomTools.wire(h, boardOrigin(), 1, boardOrigin().east(3), 0, false);
        ShowroomTools.wire(h, boardOrigin().east(3), 1, boardPosition(), 0, true);
        ShowroomTools.wire(h, boardOrigin(), 0, boardPosition(), 1, false);
        ShowroomTools.wire(h, boardPosition(), 0, boardPosition().south(3), 0, true);
        ShowroomTools.wire(h, boardPosition(), 1, boardPosition().south(3), 1, false);
    }

    /**
     * Reads the THIRD_LEFT slot by its ordinal from the panel's attachment array and asserts that
     * its type is the one registered under PANEL. Setup and every verify call use this, including
     * in the restore phase, so it also shows that the installed attachment survived a save and
     * reload. The cast fails if the block at panelPosition() is not a panel.
     */
    private static PanelAttachment panelAttachment(GameTestHelper h) {
        PanelAttachment attachment = ((ElectricalPanelBlockEntity) h.getLevel()
                .getBlockEntity(panelPosition())).getAttachments()[
                ElectricalPanelSlot.THIRD_LEFT.ordinal()];
        PanelAttachmentType type = CEERegistries.PANEL_ATTACHMENT_TYPE.get(PANEL);
        h.assertTrue(attachment != null && attachment.type == type,
                "Workshop lost the custom native panel identity");
        return attachment;
    }

    private static void assembleBoard(GameTestHelper h) {
        // Looks up the component registered under SHUNT and asserts that it exists before building
        // the schematic.
        Component type = ComponentRegistry.get(SHUNT);
        h.assertTrue(type != null, "Workshop shunt component is not registered");
        CircuitSchematic schematic = new CircuitSchematic();
        schematic.setName("WWPG API workshop shunt");
        // Two connectors sit at grid points (0, 5) and (13, 5) with the shunt at (5, 5). The two
        // addHorizontalLine calls on the front layer are given the arguments (6, 1, 5) and (6, 9,
        // 14).
        schematic.placeComponent(new PlacedComponent(Components.CONNECTOR.get(), 0, 5,
                null), 0, 5);
        schematic.placeComponent(new PlacedComponent(Components.CONNECTOR.get(), 13, 5,
                null), 13, 5);
        PlacedComponent component = new PlacedComponent(type, 5, 5, null);
        // The shunt resistance is set to 100 in the schematic, and verifyUpstream later asserts
        // that exactly this value is kept.
        component.set(ResistorComponent.RESISTANCE, 100f);
        schematic.placeComponent(component, 5, 5);
        schematic.front().addHorizontalLine(6, 1, 5);
        schematic.front().addHorizontalLine(6, 9, 14);
        // The serialized schematic goes under the "Schematic" key in the incomplete circuit's
        // custom data, from which the insertion steps below work.
        CompoundTag tag = new CompoundTag();
        tag.put("Schematic", schematic.serializeNbt(h.getLevel().registryAccess()));
        ItemStack board = ModdedItems.INCOMPLETE_CIRCUIT.asStack();
        board.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // Each placed component's item is inserted in turn. insert returns the updated stack or
        // null on rejection, and both are asserted. Once every part is in, the stack must have
        // become the circuit board block item.
        for (PlacedComponent part : schematic.components()) {
            Item item = ComponentRegistry.getItem(h.getLevel(), part.component);
            h.assertTrue(item != null, "Missing native assembly item for "
                    + ComponentRegistry.getId(part.component));
            board = IncompleteCircuitItem.insert(h.getLevel(), board,
                    new ItemStack(item));
            h.assertTrue(board != null,
                    "Native component rejected board assembly");
        }
        h.assertTrue(board.is(ModdedBlocks.CIRCUIT_BOARD.get().asItem()),
                "Native assembly did not finish a board");
        // Places the finished board by using it on the top face of the block under
        // boardPosition(). The hit point is that block's centre raised by 0.5, which is its top
        // surface, so the board lands at boardPosition().
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, board);
        InteractionResult result = board.getItem().useOn(new UseOnContext(player,
                InteractionHand.MAIN_HAND, new BlockHitResult(
                        boardPosition().below().getCenter().add(0, 0.5, 0),
                        Direction.UP, boardPosition().below(), false)));
        // Placement counts as done only if the action was consumed and the held stack emptied.
        h.assertTrue(result.consumesAction() && board.isEmpty(),
                "Native assembled board placement failed");
    }

    /**
     * Every reading goes through this check. Any status other than VALID fails the test with the
     * position, status and detail in the message.
     */
    private static DeviceResults result(GameTestHelper h, BlockPos position) {
        DeviceResults value = ElectricalMeasurements.read(h.getLevel(), position);
        h.assertTrue(value.status() == MeasurementStatus.VALID,
                "Workshop result unavailable at " + position + ": "
                        + value.status() + " " + value.detail());
        return value;
    }

    /**
     * Expected values when on are 0.2 A in each parallel load, -0.2 A signed supply current,
     * 20/sqrt(2) ≈ 14.142 V RMS and 2 W for AC, 20 V stored on the capacitor, 0.2 A in the
     * inductor, 40 V controlled voltage and 0.2 A at -20 V for the controlled current. When off,
     * most drop to 0; the capacitor reads 10 V with a wider tolerance of 0.25.
     */
    private static void verify(GameTestHelper h, boolean off) {
        DeviceResults load = result(h, station(0).device);
        ShowroomTools.near(h, load.element("load_a").orElseThrow()
                        .meanCurrentAmps(), off ? 0 : 0.2, 0.001,
                "A01 first parallel load");
        ShowroomTools.near(h, load.element("load_b").orElseThrow()
                        .meanCurrentAmps(), off ? 0 : 0.2, 0.001,
                "A01 second parallel load");
        DeviceResults source = result(h, station(1).source);
        ShowroomTools.near(h, source.element("supply").orElseThrow()
                        .meanCurrentAmps(), off ? 0 : -0.2, 0.001,
                "A02 signed source current");
        DeviceResults ac = result(h, station(2).source);
        ShowroomTools.near(h, ac.element("supply").orElseThrow().rmsVoltageVolts(),
                off ? 0 : 20d / Math.sqrt(2), 0.03, "A03 genuine RMS");
        ShowroomTools.near(h, result(h, station(2).device).element("load_a")
                .orElseThrow().meanPowerWatts(), off ? 0 : 2, 0.012,
                "A03 AC mean power");
        double stored = ((ElementState.Capacitor) result(h, station(3).device)
                .state("storage").orElseThrow()).voltageVolts();
        ShowroomTools.near(h, stored, off ? 10 : 20, off ? 0.25 : 0.1,
                "A04 accepted capacitor state");
        ShowroomTools.near(h, ((ElementState.Inductor) result(h, station(4).device)
                        .state("storage").orElseThrow()).currentAmps(), off ? 0 : 0.2, 0.001,
                "A05 accepted inductor state");
        ElementResult diode = result(h, station(5).device).element("junction")
                .orElseThrow();
        // When off, the diode's load must read 0 V. When on, the diode current must lie strictly
        // between 0.17 and 0.20 A and the load must show more than 17 V.
        if (off) ShowroomTools.near(h, ShowroomTools.volts(h, station(5).load, 0, 1),
                0, 0.001, "A06 disconnected feed");
        else h.assertTrue(diode.meanCurrentAmps() > 0.17
                        && diode.meanCurrentAmps() < 0.20
                        && ShowroomTools.volts(h, station(5).load, 0, 1) > 17,
                "A06 diode did not carry forward power into its native load");
        ElementResult transformer = result(h, station(6).device)
                .element("coupling").orElseThrow();
        // With the 100-ohm load, 40 V gives 0.4 A in the load and 0.8 A through the coupling,
        // twice the load current. At 10 V the load takes 0.1 A and the coupling 0.05 A, half the
        // load current.
        ShowroomTools.near(h, ShowroomTools.volts(h, station(6).load, 0, 1),
                off ? 10 : 40, 0.1, "A07 signed winding ratio");
        ShowroomTools.near(h, transformer.meanCurrentAmps(), off ? 0.05 : 0.8,
                0.004, "A07 reflected load current");
        ShowroomTools.near(h, result(h, station(7).device).element("controlled")
                .orElseThrow().meanVoltageVolts(), off ? 0 : 40, 0.02,
                "A08 controlled voltage");
        ElementResult controlled = result(h, station(8).device).element("controlled")
                .orElseThrow();
        ShowroomTools.near(h, controlled.meanCurrentAmps(), off ? 0 : 0.2, 0.001,
                "A09 oriented current output");
        ShowroomTools.near(h, controlled.meanVoltageVolts(), off ? 0 : -20, 0.1,
                "A09 signed output voltage");
        // The light check covers every station except 3 (capacitor) and 6 (transformer). Each
        // listed block must emit exactly 15 when on and 0 when off, read at the source for 1 and 2
        // and at the device otherwise.
        for (int index : new int[]{0, 1, 2, 4, 5, 7, 8}) {
            Station s = station(index);
            BlockPos position = isDirectSource(index) ? s.source : s.device;
            h.assertTrue(h.getLevel().getBlockState(position).getLightEmission(
                            h.getLevel(), position) == (off ? 0 : 15),
                    "A" + (index + 1) + " visible output disagrees with power");
        }
        // The upstream checks run last and use the same on/off flag.
        verifyUpstream(h, off);
    }

    /**
     * Writes the panel attachment to a fresh tag and reads its "Light" float, which must be above
     * 0.95 when fed and below 0.05 after the feed opens. On the board it finds the first component
     * whose id is SHUNT. It then asserts 100 resistance, no destruction, a board voltage of 20 V
     * (0 when off) and no DEVICE capability at the board position.
     */
    private static void verifyUpstream(GameTestHelper h, boolean off) {
        PanelAttachment attachment = panelAttachment(h);
        CompoundTag tag = new CompoundTag();
        attachment.write(tag, true, h.getLevel().registryAccess());
        if (off) h.assertTrue(tag.getFloat("Light") < 0.05,
                "A10 stored indicator did not discharge after its feed opened");
        else h.assertTrue(tag.getFloat("Light") > 0.95,
                "A10 native indicator is not visibly powered: " + tag
                        + "; feed=" + h.getLevel().getBlockState(panelOrigin().east(3)));
        CircuitBoardBlockEntity board = (CircuitBoardBlockEntity)
                h.getLevel().getBlockEntity(boardPosition());
        PlacedComponent shunt = board.getComponentsStream()
                .filter(p -> SHUNT.equals(ComponentRegistry.getId(p.component)))
                .findFirst().orElseThrow();
        h.assertTrue(shunt.get(ResistorComponent.RESISTANCE) == 100f
                        && !shunt.destroyed,
                "A11 lost native shunt configuration");
        ShowroomTools.near(h, ShowroomTools.volts(h, boardPosition(), 0, 1),
                off ? 0 : 20, 0.06, "A11 native board voltage");
        h.assertTrue(h.getLevel().getCapability(ElectricalCapabilities.DEVICE,
                        boardPosition()) == null, "A11 native PG board acquired "
                        + "a duplicate electrical owner");
    }

    /**
     * A sneaking mock player uses an empty hand on the block's centre. The interaction must
     * consume the action, or the test fails.
     */
    private static void toggle(GameTestHelper h, BlockPos position) {
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        player.setShiftKeyDown(true);
        h.assertTrue(h.getLevel().getBlockState(position).useWithoutItem(
                        h.getLevel(), player, new BlockHitResult(position.getCenter(),
                                Direction.NORTH, position, false)).consumesAction(),
                "Example rejected native empty-hand control");
    }

    /**
     * Each call toggles every station once: stations 1, 2, 4 and 5 at the source, the rest at the
     * device. The toggles do not depend on the flag, so the test relies on calling this exactly
     * twice, with true then false, to return to the starting state. Only the two upstream feed
     * switches use the flag, opening when off is true.
     */
    private static void changeControls(GameTestHelper h, boolean off) {
        for (int i = 0; i < KINDS.length; i++) {
            Station s = station(i);
            toggle(h, i == 1 || i == 2 || i == 4 || i == 5 ? s.source : s.device);
        }
        for (BlockPos position : List.of(panelOrigin().east(3),
                boardOrigin().east(3))) setFeed(h, position, !off);
    }

    /**
     * Sets the switch's OPEN block property to the opposite of enabled and then sets the block
     * entity's state to enabled. The block entity is fetched after setBlockAndUpdate, so it is the
     * one present at the position after the update.
     */
    private static void setFeed(GameTestHelper h, BlockPos position, boolean enabled) {
        h.getLevel().setBlockAndUpdate(position, h.getLevel().getBlockState(position)
                .setValue(SwitchBlock.OPEN, !enabled));
        ((SwitchBlockEntity) h.getLevel().getBlockEntity(position)).setState(enabled);
    }

    /**
     * Builds a written book of seven literal pages, each wrapped with passThrough for both raw and
     * filtered text, with generation 0 and the resolved flag set.
     */
    private static ItemStack guide() {
        ArrayList<Filterable<net.minecraft.network.chat.Component>> pages =
                new ArrayList<>();
        pages.add(Filterable.passThrough(net.minecraft.network.chat.Component.literal(
                "EXTENSION API\nWORKSHOP\n\nWear goggles. Take\nboth meters. Follow\nthe white paths.\n\n"
                        + "Red/blue markers:\npositive/negative.\nNative wires work\non these new blocks.")));
        pages.add(Filterable.passThrough(net.minecraft.network.chat.Component.literal(
                "CONTROLS\n\nEmpty-hand click:\nchat readings.\nSneak-click:\nchange API setting.\n\n"
                        + "Bright block means\naccepted power or\nstored charge.\nRestore enabled ON\nafter each test.")));
        pages.add(Filterable.passThrough(net.minecraft.network.chat.Component.literal(
                "AC AND SIGNS\n\nA03: 20 V peak,\n14.14 V RMS, 50 Hz.\n"
                        + "Instantaneous V can\nbe zero while watts\nand light remain ON.\n\n"
                        + "A09: -20 V is the\ncurrent-source sign,\nnot missing power.")));
        pages.add(Filterable.passThrough(net.minecraft.network.chat.Component.literal(
                "STORAGE\n\nA04 green toggle:\nstored 20 to 10 V.\n"
                        + "Gold feed OFF:\ncharge falls to zero.\n\n"
                        + "A05 coil settles fast.\nToggle gold feed to\nchange its current.\n"
                        + "Save/reopen keeps\naccepted history.")));
        pages.add(Filterable.passThrough(net.minecraft.network.chat.Component.literal(
                "TRANSFORMER\n\nA07 demonstrates\nideal API coupling.\n"
                        + "20 V input gives\n40 V or 10 V out.\n\n"
                        + "Use an AC supply to\nexplore AC ratios.\n"
                        + "Native transformers\nhave their own real\nassembly/models.")));
        pages.add(Filterable.passThrough(net.minecraft.network.chat.Component.literal(
                "UPSTREAM ADD-ONS\n\nA10 native CEE panel:\ncustom storage lamp.\n"
                        + "Open feed: decays.\nClose: lights again.\n\n"
                        + "A11 native PG board:\nassembled API shunt.\n"
                        + "20 V / about 0.2 A.\nFeed switch: OFF/ON.")));
        pages.add(Filterable.passThrough(net.minecraft.network.chat.Component.literal(
                "REPAIR AND RESET\n\nUse native cutters\nand spools; reconnect\n"
                        + "the same terminals.\nGuides mark polarity.\n\n"
                        + "Keep a clean ZIP\nbefore dismantling.\nPlayer wire drops\n"
                        + "remain collectible.\nNo cleanup runs\nduring normal play.")));
        ItemStack item = Items.WRITTEN_BOOK.getDefaultInstance();
        item.set(DataComponents.WRITTEN_BOOK_CONTENT,
                new WrittenBookContent(Filterable.passThrough("API Workshop"),
                        "Grid Guild", 0, pages, true));
        return item;
    }

    /**
     * Places a chest 3 blocks north of ORIGIN and fills slots 0..12 with the thirteen listed
     * stacks. setChanged marks the chest so its contents are included when the world is saved.
     */
    private static void tools(GameTestHelper h) {
        BlockPos position = ORIGIN.offset(0, 0, -3);
        ShowroomTools.put(h, position, Blocks.CHEST);
        ChestBlockEntity chest = (ChestBlockEntity)
                h.getLevel().getBlockEntity(position);
        List<ItemStack> tools = List.of(
                AllItems.GOGGLES.asStack(), ModdedItems.MULTIMETER.asStack(),
                CEEItems.CLAMP_METER.asStack(), ModdedItems.WIRE_CUTTER.asStack(),
                AllItems.WRENCH.asStack(), ModdedItems.WIRE.asStack(64),
                CEEItems.COPPER_WIRE_SPOOL.asStack(16),
                CEEItems.EMPTY_SPOOL.asStack(16), guide(),
                new ItemStack(BuiltInRegistries.ITEM.get(PANEL), 16),
                new ItemStack(BuiltInRegistries.ITEM.get(SHUNT), 16),
                ModdedItems.CIRCUIT_SCHEMATIC.asStack(16),
                ModdedItems.INCOMPLETE_CIRCUIT.asStack(16));
        for (int i = 0; i < tools.size(); i++) chest.setItem(i, tools.get(i));
        chest.setChanged();
    }

    /**
     * Builds a JSON report and writes it, pretty-printed with a trailing newline, to
     * api-workshop-stations.json in the working directory. It holds run metadata from the mod
     * list, API version and test properties, then one record per example station, including its
     * serialized readings, and two shorter records for the upstream stations without readings.
     */
    private static void writeManifest(GameTestHelper h, boolean restore) {
        JsonObject report = new JsonObject();
        report.addProperty("schema", 1);
        // orElseThrow fails the test if no mod container with id "wwpg" is loaded.
        report.addProperty("target", ModList.get().getModContainerById("wwpg")
                .orElseThrow().getModInfo().getVersion().toString());
        report.addProperty("api_version", WWPGApi.API_VERSION);
        report.addProperty("profile", System.getProperty("wwpg.test.profile", "BASE"));
        report.addProperty("backend", System.getProperty("wwpg.test.backend", "NATIVE"));
        report.addProperty("phase", restore ? "VERIFY" : "SETUP");
        report.addProperty("completed", true);
        report.addProperty("runtime_station_checks", 11);
        report.addProperty("native_item_workflows", true);
        JsonArray spawn = new JsonArray();
        spawn.add(SPAWN.getX()); spawn.add(SPAWN.getY()); spawn.add(SPAWN.getZ());
        report.add("spawn", spawn);
        JsonArray stations = new JsonArray();
        for (int i = 0; i < KINDS.length; i++) {
            Station s = station(i);
            JsonObject record = new JsonObject();
            record.addProperty("code", "A" + "%02d".formatted(i + 1));
            record.addProperty("name", NAMES[i]);
            record.addProperty("registry_id", "wwpg_api_example:" + KINDS[i]);
            // The recorded position is the same block verify treats as the station's subject: the
            // source for 1 and 2, the device for the rest.
            BlockPos position = isDirectSource(i) ? s.source : s.device;
            JsonArray coordinates = new JsonArray();
            coordinates.add(position.getX()); coordinates.add(position.getY());
            coordinates.add(position.getZ());
            record.add("position", coordinates);
            record.addProperty("checked", true);
            JsonArray instructions = new JsonArray();
            for (String text : INSTRUCTIONS[i]) instructions.add(text);
            record.add("instructions", instructions);
            // The readings are taken again through result(), so an invalid measurement at this
            // point fails the test instead of producing a partial manifest; Gson turns the
            // DeviceResults object into a JSON tree.
            record.add("results", new GsonBuilder().create()
                    .toJsonTree(result(h, position)));
            stations.add(record);
        }
        // Each entry holds code, registry id and position, cast back to its type below; these
        // records carry no readings.
        for (Object[] entry : List.of(
                new Object[]{"A10", PANEL.toString(), panelPosition()},
                new Object[]{"A11", SHUNT.toString(), boardPosition()})) {
            JsonObject record = new JsonObject();
            record.addProperty("code", (String) entry[0]);
            record.addProperty("registry_id", (String) entry[1]);
            record.addProperty("checked", true);
            BlockPos at = (BlockPos) entry[2];
            JsonArray coordinates = new JsonArray();
            coordinates.add(at.getX()); coordinates.add(at.getY()); coordinates.add(at.getZ());
            record.add("position", coordinates);
            stations.add(record);
        }
        report.add("stations", stations);
        JsonArray nativeTickets = new JsonArray();
        // Lists the same 6 x 6 chunk range that force() sets, 36 coordinate pairs in all, and must
        // be kept in step with it.
        for (int x = 562; x <= 567; x++) for (int z = 562; z <= 567; z++) {
            JsonArray coordinate = new JsonArray();
            coordinate.add(x);
            coordinate.add(z);
            nativeTickets.add(coordinate);
        }
        report.add("native_forced_chunks", nativeTickets);
        report.addProperty("loose_construction_wire_items", 0);
        report.addProperty("history_claim", "Playable station checks. "
                + "Pre-solve state and actual unload/reload certification require the separate "
                + "lifecycle evidence.");
        // Any write failure is rethrown as an IllegalStateException, which fails the test sequence
        // before it can succeed.
        try {
            Files.writeString(Path.of("api-workshop-stations.json"),
                    new GsonBuilder().setPrettyPrinting().create()
                            .toJson(report) + "\n", StandardCharsets.UTF_8);
        } catch (Exception error) {
            throw new IllegalStateException("Cannot record exact workshop stations", error);
        }
    }

    /**
     * The private constructor keeps the class from being instantiated; all members are static.
     */
    private ExtensionApiWorldGameTests() {}
}
