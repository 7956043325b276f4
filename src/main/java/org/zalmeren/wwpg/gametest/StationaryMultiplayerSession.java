/*
 * Drives a staged game test in which connected players are told phase by phase what to do at a
 * circuit design table and, when the pinout mod is loaded, at two card-reader rigs, checking
 * server state after each phase is acknowledged. The constructor snapshots three baselines: the
 * expected design NBT, the blank/saved schematic item count and the powered board's component
 * UUIDs. tick is called repeatedly and only advances the stage once MultiplayerGameTests.acked
 * reports the current phase for the players. Stages 1–2 verify the table, player inventories and
 * board, and stages 3–6 compare pin flags, lamp light and voltages against a bit pattern. A
 * 4000-tick limit from construction fails the test and names the phase.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.config.CEEConfigs;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelBlockEntity;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelSlot;
import com.george_vi.electroenergetics.content.electrical_panel.attachments.GaugePanelAttachment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.ModList;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.patryk3211.powergrid.circuits.circuitboard.CircuitBoardBlockEntity;
import org.patryk3211.powergrid.circuits.editor.CircuitDesignTableBlockEntity;
import org.patryk3211.powergrid.circuits.schematic.CircuitSchematic;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.config.ResistanceValues;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;

final class StationaryMultiplayerSession {
    /**
     * Fixed positions in the exported world; the board sits four blocks east of the table, at x
     * 163.
     */
    static final BlockPos TABLE = new BlockPos(159, 64, 224);
    static final BlockPos BOARD = TABLE.east(4);

    private final GameTestHelper h;
    private final List<ServerPlayer> players;
    private final boolean pinout;
    /**
     * Design read from table slot 2, with "Name" removed so that renaming between phases A and B
     * does not count as a difference.
     */
    private final CompoundTag expectedDesign;
    private final Set<UUID> boardIds;
    private final int expectedSchematicCount;
    /**
     * Stays null until stage 1 first sees a five-component schematic on the table; verifyDesign
     * fails while it is still null.
     */
    private Set<UUID> loadedDesignIds;
    private final long started;
    /**
     * 0 waits for chunks, 1–2 are the design phases, 3–6 are the pinout phases.
     */
    private int stage;
    /**
     * Last announced phase, used for ack checks and the timeout message; empty until stage 0
     * completes.
     */
    private String phase = "";

    StationaryMultiplayerSession(GameTestHelper h, List<ServerPlayer> players) {
        this.h = h;
        this.players = List.copyOf(players);
        started = h.getLevel().getGameTime();
        h.assertTrue(Files.isRegularFile(Path.of("world/WWPG_MANIFEST.json")),
                "Stationary multiplayer requires a fresh exported ZIP extraction");
        pinout = ModList.get().isLoaded("pinout");
        // Force-load and load every chunk of the test area.
        for (int x = 0; x <= 17; x++)
            for (int z = 0; z <= 20; z++) {
                // Chunks 0..17 by 0..20 cover blocks x 0–287 and z 0–335, which holds the table,
                // both pin rigs and every offset read later, for example the PG panel at z 306.
                h.getLevel().setChunkForced(x, z, true);
                h.getLevel().getChunk(x, z);
            }
        var table = (CircuitDesignTableBlockEntity)h.getLevel().getBlockEntity(TABLE);
        // The cast fails if the block at TABLE is not a design table, so the world must match the
        // exported layout.
        var design = CircuitSchematic.fromStack(h.getLevel().registryAccess(), table.getInventory().getItem(2));
        h.assertTrue(design.components().size() == 5, "Saved multiplayer design item is missing");
        expectedDesign = design.serializeSafeNbt(h.getLevel().registryAccess());
        expectedDesign.remove("Name");
        int count = 0;
        // Sums every schematic stack in the table, blank or saved, as the total the players'
        // inventories must hold after the menus close.
        for (int slot = 0; slot < table.getInventory().getContainerSize(); slot++) {
            var stack = table.getInventory().getItem(slot);
            if (stack.is(ModdedItems.CIRCUIT_SCHEMATIC.get())) count += stack.getCount();
        }
        expectedSchematicCount = count;
        boardIds = ((CircuitBoardBlockEntity)h.getLevel().getBlockEntity(BOARD)).getComponentsStream()
                .map(c -> c.uuid).collect(java.util.stream.Collectors.toUnmodifiableSet());
    }

    boolean tick() {
        ServerLevel level = h.getLevel();
        h.assertTrue(level.getGameTime() - started < 4000,
                "Stationary multiplayer client interactions timed out in " + phase);
        // The client's load arrives some time after "stationary-design-a" is announced, so the
        // identities are captured on the first tick the table holds all five components.
        if (stage == 1 && loadedDesignIds == null) {
            var loaded = ((CircuitDesignTableBlockEntity)level.getBlockEntity(TABLE)).getSchematic();
            if (loaded.components().size() == 5)
                loadedDesignIds = loaded.components().stream()
                        .map(component -> component.uuid)
                        .collect(java.util.stream.Collectors.toUnmodifiableSet());
        }
        if (stage == 0) {
            for (var point : List.of(TABLE, BOARD, pins(true), pins(false))) {
                // Chunk key from block coordinates, for example x 159 >> 4 = 9 and z 224 >> 4 =
                // 14; stage 0 returns false and retries until every point has entities loaded and
                // is entity-ticking.
                long chunk = ChunkPos.asLong(point.getX() >> 4, point.getZ() >> 4);
                if (!level.areEntitiesLoaded(chunk) || !level.isPositionEntityTicking(point)) return false;
            }
            for (var player : players) {
                // Hands are emptied and broadcastChanges is called so each client's inventory view
                // matches the server before interactions start.
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                player.inventoryMenu.broadcastChanges();
                player.teleportTo(level, 160.5, 64, 227.5, 180, 25);
            }
            announce("stationary-design-a");
            stage = 1;
        } else if (stage == 1 && MultiplayerGameTests.acked(phase, players)) {
            verifyDesign("WWPG multiplayer A");
            announce("stationary-design-b");
            stage = 2;
        } else if (stage == 2 && MultiplayerGameTests.acked(phase, players)) {
            verifyDesign("WWPG multiplayer B");
            // Without pinout the test ends after the two design phases.
            if (!pinout) { passed(); return true; }
            for (var player : players) {
                // Players whose name ends in "A" go to the CEE rig and the others to the PG rig,
                // standing one block west and three blocks south of the reader.
                var pins = pins(player.getGameProfile().getName().endsWith("A")).west();
                player.teleportTo(level, pins.getX() + .5, 64, pins.getZ() + 3, 180, 25);
            }
            announce("stationary-pinout-stop");
            stage = 3;
        } else if (stage == 3 && MultiplayerGameTests.acked(phase, players)) {
            // Patterns use bit pin-1 for each pin: 0 is all off, 0b1010101 turns on pins 1, 3, 5
            // and 7, 0xFF turns on all eight; the volts phase must leave the pattern unchanged.
            verifyPins(0);
            announce("stationary-pinout-pattern");
            stage = 4;
        } else if (stage == 4 && MultiplayerGameTests.acked(phase, players)) {
            verifyPins(0b1010101);
            announce("stationary-pinout-volts");
            stage = 5;
        } else if (stage == 5 && MultiplayerGameTests.acked(phase, players)) {
            verifyPins(0b1010101);
            announce("stationary-pinout-start");
            stage = 6;
        } else if (stage == 6 && MultiplayerGameTests.acked(phase, players)) {
            verifyPins(0xFF);
            passed();
            return true;
        }
        return false;
    }

    private void announce(String phase) {
        // The phase is stored before broadcasting so that later acked checks and timeout messages
        // refer to the new phase.
        this.phase = phase;
        MultiplayerGameTests.announce(players, phase);
    }

    private void passed() {
        WorldWidePowerGrid.LOGGER.info("STATIONARY_TWO_REAL_CLIENTS_PASSED: players={}; profile={}; backend={}; native design load/editor/save; optional Lua={}",
                players.stream().map(player -> player.getGameProfile().getName()).toList(),
                pinout ? "PINOUT" : "BASE", System.getProperty("wwpg.test.backend"), pinout);
    }

    private void verifyDesign(String name) {
        ServerLevel level = h.getLevel();
        var table = (CircuitDesignTableBlockEntity)level.getBlockEntity(TABLE);
        var actual = table.getSchematic().serializeSafeNbt(level.registryAccess());
        actual.remove("Name");
        // The NBT must match the snapshot and the table's name must be the one this phase asks
        // for.
        h.assertTrue(actual.equals(expectedDesign) && table.getSchematicName().equals(name),
                "Real-client native editor/save altered components, settings, traces, vias or labels");
        // Comparing UUID sets proves the components were edited in place, not replaced by new
        // instances.
        h.assertTrue(loadedDesignIds != null && table.getSchematic().components().stream()
                        .map(component -> component.uuid).collect(java.util.stream.Collectors.toSet())
                        .equals(loadedDesignIds),
                "Native real-client editing replaced loaded design identities");
        int schematics = 0;
        int saved = 0;
        // Every schematic in the players' main inventories counts toward the total; only stacks
        // with custom data whose design matches the snapshot count as saved, and exactly one saved
        // copy is required.
        for (var player : players) for (var item : player.getInventory().items) if (item.is(ModdedItems.CIRCUIT_SCHEMATIC.get())) {
            schematics += item.getCount();
            if (!item.has(DataComponents.CUSTOM_DATA)) continue;
            var stored = CircuitSchematic.fromStack(level.registryAccess(), item)
                    .serializeSafeNbt(level.registryAccess());
            stored.remove("Name");
            if (stored.equals(expectedDesign)) saved += item.getCount();
        }
        h.assertTrue(schematics == expectedSchematicCount && saved == 1,
                "Native menu closure lost or duplicated the blank/saved items: total="
                        + schematics + ", expected=" + expectedSchematicCount + ", saved=" + saved);
        h.assertTrue(((CircuitBoardBlockEntity)level.getBlockEntity(BOARD)).getComponentsStream()
                        .map(c -> c.uuid).collect(java.util.stream.Collectors.toSet()).equals(boardIds),
                "Real-client editing replaced powered board identities");
        // The board must still read 10 V, within 0.01, between its nodes 0 and 1 after the save.
        BoardComponentGameTests.near(h, ShowroomTools.volts(h, BOARD, 0, 1), 10, .01,
                "Real-client saved board remains powered");
        WorldWidePowerGrid.LOGGER.info("STATIONARY_REAL_CLIENT_DESIGN_SAVED: {}", name);
    }

    private void verifyPins(int pattern) {
        ServerLevel level = h.getLevel();
        for (boolean cee : List.of(true, false)) {
            var pins = pins(cee);
            var reader = level.getBlockEntity(pins);
            var saved = reader.saveWithoutMetadata(level.registryAccess());
            // Voltage from the reader's node 0 to the node 1 of pin 1's lamp, used as the supply
            // every enabled lamp shares.
            double common = new BlockWireEndpoint(pins, 0).getNode(level).getVoltage()
                    - new BlockWireEndpoint(load(pins, 1), 1).getNode(level).getVoltage();
            // Lamp voltages are expected to drop across the card reader's contact resistance.
            double contact = ResistanceValues.get(ModdedBlocks.PUNCH_CARD_READER.get());
            // The volts reading divided by 500.0 enters the expected value as an extra drop across
            // the contact on pin 3 only.
            double coilFeed = ShowroomTools.volts(h, pins.offset(12, 0, 8), 0, 1) / 500.0;
            double bulb = CEEConfigs.server().resistanceValues.indicatorBulbResistance.get();
            for (int pin = 1; pin <= 8; pin++) {
                boolean enabled = (pattern & 1 << pin - 1) != 0;
                h.assertTrue(saved.getBoolean("Pin"+pin) == enabled,
                        "Native Lua pin state mismatch: "+cee+" pin "+pin);
                var lamp = load(pins, pin);
                var lampBe = level.getBlockEntity(lamp);
                float light = lampBe.saveWithoutMetadata(level.registryAccess()).getFloat("FirstLight");
                h.assertTrue(enabled ? light > .95 : light < .01,
                        "Native Lua lamp did not respond: "+cee+" pin "+pin);
                // Contact and bulb form a divider; for a pin other than 3, expected = common / (1
                // + contact / bulb), and a disabled pin must read 0.
                double expected = enabled
                        ? (common - contact * (pin == 3 ? coilFeed : 0)) / (1 + contact / bulb) : 0;
                double actual = ShowroomTools.volts(h, lamp, 0, 1);
                // Tolerance is 0.1% of the expected value when on and a fixed 0.002 when off.
                BoardComponentGameTests.near(h, actual, expected,
                        enabled ? Math.abs(expected) * .001 : .002,
                        "Actual Lua controlled load with native contact drop");
                WorldWidePowerGrid.LOGGER.info("STATIONARY_REAL_CLIENT_PIN_VOLTAGE: supply={}, pattern={}, pin={}, expected={}, actual={}, common={}, coilFeed={}",
                        cee ? "CEE" : "PG", pattern, pin, expected, actual, common, coilFeed);
            }
            // Bit 2 (pin 3) selects which contact carries 120 V; with 0b1010101 it is set, so RUN
            // reads 120 and OFF reads 0.
            boolean run = (pattern & 1 << 2) != 0;
            BoardComponentGameTests.near(h, ShowroomTools.volts(h, pins.offset(15, 0, 10), 0, 1),
                    run ? 120 : 0, .2, "Native computer-controlled RUN contact");
            BoardComponentGameTests.near(h, ShowroomTools.volts(h, pins.offset(15, 0, 13), 0, 1),
                    run ? 0 : 120, .2, "Native computer-controlled OFF contact");
            var panelBe = (ElectricalPanelBlockEntity)level.getBlockEntity(pins.south(10));
            var gauge = (GaugePanelAttachment)panelBe.getAttachments()[ElectricalPanelSlot.THIRD_CENTERED.ordinal()];
            // Bit 4 (pin 5) drives the panel gauge to 70, so 0b1010101 and 0xFF expect 70 and
            // pattern 0 expects 0.
            BoardComponentGameTests.near(h, gauge.value, (pattern & 1 << 4) != 0 ? 70 : 0, .2,
                    "Native computer-controlled panel voltage");
        }
        WorldWidePowerGrid.LOGGER.info("STATIONARY_REAL_CLIENT_LUA_PATTERN: {} independently verified on both supplies", pattern);
    }

    /**
     * Reader position of the CEE rig when true, otherwise of the PG rig.
     */
    static BlockPos pins(boolean cee) { return cee ? new BlockPos(263, 64, 278) : new BlockPos(159, 64, 296); }
    /**
     * Lamps sit in two columns four blocks apart and rows two blocks apart: pin 1 → (5,0,0), pin 2
     * → (9,0,0), pin 3 → (5,0,2), pin 8 → (9,0,6).
     */
    static BlockPos load(BlockPos pins, int pin) { return pins.offset(5 + (pin-1) % 2 * 4, 0, (pin-1) / 2 * 2); }
}
