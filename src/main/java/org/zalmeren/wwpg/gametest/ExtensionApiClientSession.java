/*
 * Runs a staged server-side acceptance check that advances only when every connected test client
 * confirms each phase. The constructor validates the opt-in property, the player count and the
 * export manifest, then puts each player in creative with goggles. The caller polls tick() until
 * it returns true. The first pass waits for the stations to load, checks the baseline readings and
 * builds the benches. Each later phase waits until every player has acknowledged it through the
 * wwpg-api-ack command and 30 ticks have passed, then checks the world state, advances, and
 * re-equips and teleports the players. The acknowledgements live in a static map that the command
 * handler and every session share.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.content.creative_battery.CreativeBatteryDevice;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelBlockEntity;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelSlot;
import com.george_vi.electroenergetics.devices.device.DevicesSavedData;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.MeasurementStatus;
import org.zalmeren.wwpg.api.VoltageMeasurement;
import org.zalmeren.wwpg.api.neoforge.ElectricalMeasurements;
import org.zalmeren.wwpg.bridge.Bridges;
import org.zalmeren.wwpg.bridge.SolverAudit;
import org.patryk3211.powergrid.circuits.circuitboard.CircuitBoardBlockEntity;
import org.patryk3211.powergrid.circuits.components.ComponentRegistry;
import org.patryk3211.powergrid.circuits.components.ResistorComponent;
import org.patryk3211.powergrid.circuits.editor.CircuitDesignTableBlockEntity;
import org.patryk3211.powergrid.circuits.schematic.CircuitSchematic;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.config.CSolver;

/** Server checks advanced by phase acknowledgements from connected clients. */
@EventBusSubscriber(modid = "wwpg")
public final class ExtensionApiClientSession {
    /**
     * Fixed positions offset from the shared test origin; view() maps stations 9 and 10 to PANEL
     * and BOARD, and TABLE is where the design table is placed.
     */
    public static final BlockPos PANEL = ExtensionApiWorldGameTests.ORIGIN.offset(7, 0, 60);
    public static final BlockPos BOARD = ExtensionApiWorldGameTests.ORIGIN.offset(29, 0, 60);
    public static final BlockPos TABLE = ExtensionApiWorldGameTests.ORIGIN.offset(36, 0, 60);
    /**
     * Maps each phase word to the UUIDs of players who acknowledged it. It is static so the static
     * command handler can write to it. Any entry under "failed" aborts the session.
     */
    private static final Map<String, Set<UUID>> ACKS = new HashMap<>();
    /**
     * The stage field indexes this array. Reaching its length of 9 ends the session, so the order
     * here is the order clients are driven through.
     */
    private static final String[] PHASES = { "view", "wire", "configure", "configure_on",
            "meter", "panel_edit", "board_edit", "repair", "repair_wire" };

    /**
     * A true argument gives x offset 0, a false one x offset 22, both at z 68. prepareBenches puts
     * the API source at the first and the creative battery at the second.
     */
    public static BlockPos source(boolean pg) { return ExtensionApiWorldGameTests.ORIGIN.offset(pg ? 0 : 22, 0, 68); }
    public static BlockPos load(boolean pg) { return source(pg).east(6); }
    /**
     * Stations 0 to 8 form a grid with column station % 3 * 22 and row station / 3 * 20, shifted 6
     * east except for stations 1 and 2. For example, station 4 gives offset (22, 0, 20) plus 6
     * east, which is (28, 0, 20), while station 2 stays at (44, 0, 0).
     */
    public static BlockPos view(int station) {
        if (station == 9) return PANEL;
        if (station == 10) return BOARD;
        BlockPos base = ExtensionApiWorldGameTests.ORIGIN.offset(station % 3 * 22, 0, station / 3 * 20);
        return station == 1 || station == 2 ? base : base.east(6);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Clients report each finished phase; only registered when the API workshop test is opted in.
        if (!Boolean.getBoolean("wwpg.test.apiWorkshop")) return;
        event.getDispatcher().register(Commands.literal("wwpg-api-ack").then(Commands.argument("phase",
                        StringArgumentType.word())
                .executes(context -> {
                    // Throws when the sender is not a player, so only a real client can
                    // acknowledge.
                    var player = context.getSource().getPlayerOrException();
                    String phase = StringArgumentType.getString(context, "phase");
                    // The phase word is not checked against PHASES. Repeat acknowledgements from
                    // one player collapse in the set.
                    ACKS.computeIfAbsent(phase, ignored -> new HashSet<>()).add(player.getUUID());
                    return 1;
                })));
    }

    private final ServerLevel level;
    private final List<ServerPlayer> players;
    private final boolean multiplayer;
    private final long started;
    /**
     * Component UUIDs and schematic tag captured from the board before any edit, compared during
     * board_edit.
     */
    private Set<UUID> boardIds;
    private CompoundTag design;
    /**
     * Stays -1 while loading, then indexes PHASES.
     */
    private int stage = -1;
    /**
     * Game time of the last announce(), used to enforce at least 30 ticks per phase.
     */
    private long phaseTick;
    private boolean finished;

    public ExtensionApiClientSession(ServerLevel level, List<ServerPlayer> players, boolean multiplayer,
            Path save) {
        require(Boolean.getBoolean("wwpg.test.apiWorkshop"), "API acceptance was not opted in");
        // Two players for multiplayer, otherwise exactly one.
        require(players.size() == (multiplayer ? 2 : 1), "Expected actual connected players");
        this.level = level;
        this.players = List.copyOf(players);
        this.multiplayer = multiplayer;
        // The baseline for both the 100-tick warm-up and the 10,000-tick overall timeout.
        started = level.getGameTime();
        DynamicGameTests.substeps(level);
        // Drops acknowledgements left from an earlier session so they cannot advance this one.
        ACKS.clear();
        try {
            // A failed require inside this try is also rewrapped, so its message appears as the
            // cause of the manifest error.
            var manifest = JsonParser.parseString(Files.readString(save.resolve("WWPG_MANIFEST.json"))).getAsJsonObject();
            require(manifest.get("target").getAsString().equals(ModList.get().getModContainerById("wwpg")
                    .orElseThrow().getModInfo().getVersion().toString()) &&
                    manifest.get("api_version").getAsString().equals("1.0.0"),
                    "Wrong exact exported Workshop");
            // The profile property defaults to BASE here and in the final log line, so both must
            // agree.
            require(manifest.get("profile").getAsString().equals(System.getProperty("wwpg.test.profile", "BASE")),
                    "Workshop installation profile differs");
        } catch (Exception error) {
            throw new IllegalStateException("Cannot read exact Workshop export manifest", error);
        }
        for (ServerPlayer player : players) {
            player.setGameMode(GameType.CREATIVE);
            player.setItemSlot(EquipmentSlot.HEAD, AllItems.GOGGLES.asStack());
        }
    }

    /**
     * Returns true once all phases pass, and keeps returning true on later calls. Any failure
     * throws IllegalStateException.
     */
    public boolean tick() {
        if (finished) return true;
        // The limit spans the whole session from construction, not each phase.
        require(level.getGameTime() - started < 10_000, "API real-player session timed out in " + phase());
        require(ACKS.getOrDefault("failed", Set.of()).isEmpty(),
                "An actual API client reported a failed interaction");
        if (stage < 0) {
            // Positions for all 11 stations must be entity-ticking before the baseline can be
            // read.
            for (int station = 0; station < 11; station++) if (!level.isPositionEntityTicking(view(station))) return false;
            if (level.getGameTime() - started < 100L) return false;
            verifyOriginal();
            prepareBenches();
            stage = 0;
            announce();
            return false;
        }
        // Acknowledgements that arrive early still count, but the phase is checked only after 30
        // ticks since its announce.
        if (!ACKS.getOrDefault(phase(), Set.of()).containsAll(players.stream().map(Entity::getUUID).toList())
                || level.getGameTime() - phaseTick < 30)
            return false;
        verifyPhase();
        WorldWidePowerGrid.LOGGER.info("API_WORKSHOP_SERVER_PHASE_PASSED: {} players={}",
                phase(), players.stream().map(p -> p.getGameProfile().getName()).toList());
        // The stage is advanced only after verifyPhase passes, so a failed check never skips a
        // phase.
        if (++stage == PHASES.length) {
            verifyOriginal();
            require(SolverAudit.ceeAttempts() == 0L, "CEE attempted an independent solve during client acceptance");
            // An unknown backend name makes valueOf throw IllegalArgumentException.
            CSolver.SolverBackend backend = CSolver.SolverBackend.valueOf(System.getProperty(
                    "wwpg.test.backend", "NATIVE"));
            // At least one result must have come from the requested backend.
            require(Bridges.get(level).backendCounts().getOrDefault(backend, 0L) > 0L,
                    "Requested solver never produced the actual client session's accepted results");
            finished = true;
            WorldWidePowerGrid.LOGGER.info(multiplayer ? "API_WORKSHOP_TWO_CLIENTS_PASSED: profile={}; backend={}; players={}" :
                            "API_WORKSHOP_INTEGRATED_SERVER_PASSED: profile={}; backend={}; players={}",
                    System.getProperty("wwpg.test.profile", "BASE"),
                    System.getProperty("wwpg.test.backend", "NATIVE"),
                    players.stream().map(p -> p.getGameProfile().getName()).toList());
            players.forEach(p -> p.sendSystemMessage(Component.literal("API_WORKSHOP_TEST done")));
            return true;
        }
        announce();
        return false;
    }

    private String phase() { return stage < 0 ? "loading" : stage < PHASES.length ? PHASES[stage] : "done"; }
    private boolean isPrimary(ServerPlayer player) {
        // In single-player the one player is always primary. In multiplayer a player is primary
        // only if the profile name ends in "A".
        return !multiplayer || player.getGameProfile().getName().endsWith("A");
    }
    private void equip(ServerPlayer player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // Pushes the changed hand slots to the client.
        player.inventoryMenu.broadcastChanges();
    }
    /**
     * Resets the phase timer, then gives each player the phase item, moves them to the phase
     * target and names the phase in chat.
     */
    private void announce() {
        phaseTick = level.getGameTime();
        for (ServerPlayer player : players) {
            boolean primary = isPrimary(player);
            // Primary players get the modded tool and the others the CEE tool. panel_edit gives
            // both blue dye, repair and repair_wire give only the primary a tool, and other phases
            // empty the hand.
            ItemStack stack = switch (phase()) {
                case "wire" -> primary ? ModdedItems.WIRE.asStack(64) : CEEItems.WIRE_SPOOL.asStack();
                case "meter" -> primary ? ModdedItems.MULTIMETER.asStack()
                        : CEEItems.CLAMP_METER.asStack();
                case "panel_edit" -> Items.BLUE_DYE.getDefaultInstance();
                case "repair" -> primary ? ModdedItems.WIRE_CUTTER.asStack() : ItemStack.EMPTY;
                case "repair_wire" -> primary ? ModdedItems.WIRE.asStack(64) : ItemStack.EMPTY;
                default -> ItemStack.EMPTY;
            };
            equip(player, stack);
            // Stand 2.5 blocks north of the target, facing it.
            var target = phase().equals("panel_edit") ? PANEL : phase().equals("board_edit") ? TABLE : source(primary);
            // The height is always 64, whatever the target's y. Yaw 0 faces south, toward the
            // target.
            player.teleportTo(level, target.getX() + 0.5, 64, target.getZ() - 2.5, 0F, 30F);
            player.sendSystemMessage(Component.literal("API_WORKSHOP_TEST " + phase()));
        }
    }

    /**
     * Called once before stage 0. It replaces whatever stands at the bench and table positions.
     */
    private void prepareBenches() {
        var apiLoad = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("wwpg_api_example:load"));
        var apiSource = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("wwpg_api_example:source"));
        for (boolean primary : List.of(true, false)) {
            level.setBlockAndUpdate(source(primary), (primary ? apiSource : CEEBlocks.CREATIVE_BATTERY.get()).defaultBlockState());
            level.setBlockAndUpdate(load(primary), apiLoad.defaultBlockState());
        }
        var board = (CircuitBoardBlockEntity) level.getBlockEntity(BOARD);
        // Stored unmodifiable so the board_edit comparison uses the pre-edit identities.
        boardIds = board.getComponentsStream().map(value -> value.uuid).collect(Collectors.toUnmodifiableSet());
        design = board.getSchematic().serializeNbt(level.registryAccess());
        level.setBlockAndUpdate(TABLE, ModdedBlocks.CIRCUIT_DESIGN_TABLE.getDefaultState());
        var table = (CircuitDesignTableBlockEntity) level.getBlockEntity(TABLE);
        // The table gets a schematic rebuilt from the serialized tag, not the board's own
        // schematic object.
        table.setSchematic(CircuitSchematic.fromNbt(level.registryAccess(), design));
        // Blank schematic item for the design to be copied into.
        table.getInventory().setItem(1, ModdedItems.CIRCUIT_SCHEMATIC.asStack());
        // Publishes the new schematic and inventory to clients.
        table.notifyUpdate();
    }

    /**
     * Runs before the first phase and after the last. Stations 0 to 8 must report valid, non-empty
     * readings, and the panel and board must still be powered.
     */
    private void verifyOriginal() {
        for (int station = 0; station < 9; station++) {
            DeviceResults results = ElectricalMeasurements.read(level, view(station));
            require(results.status() == MeasurementStatus.VALID && !results.elements().isEmpty(),
                    "API station lost accepted readings: A" + (station + 1));
        }
        var panel = (ElectricalPanelBlockEntity) level.getBlockEntity(PANEL);
        // Only the third-left panel slot is inspected. Its attachment state is read by writing it
        // into a fresh tag.
        var attachment = panel.getAttachments()[ElectricalPanelSlot.THIRD_LEFT.ordinal()];
        CompoundTag tag = new CompoundTag();
        attachment.write(tag, true, level.registryAccess());
        require(tag.getFloat("Light") > 0.95F && tag.getDouble("ApiStoredVoltage") > 69.0,
                "Native custom panel is not visibly powered");
        near(voltage(BOARD), 20.0, 0.1, "Native custom board remains powered");
    }
    private double voltage(BlockPos pos) {
        // Reads between terminals 0 and 1 of the same block.
        VoltageMeasurement measurement = ElectricalMeasurements.readVoltageBetween(level, pos, 0, pos, 1);
        require(measurement.status() == MeasurementStatus.VALID,
                "Unavailable terminal reading at " + pos + ": " + measurement.detail());
        // A valid status with no voltage value still throws from orElseThrow.
        return measurement.voltage().orElseThrow().meanVoltageVolts();
    }
    /**
     * Runs after every player has acknowledged the current phase and checks what that phase's
     * client actions should have caused.
     */
    private void verifyPhase() {
        switch (phase()) {
            case "view" -> {
                // view performs no check. It sets the creative battery to 20,000 on its scroll
                // behaviour and 20.0 V on its saved device, which the later 20 V checks on
                // load(false) rely on.
                var battery = (SmartBlockEntity) level.getBlockEntity(source(false));
                var value = battery.getBehaviour(ScrollValueBehaviour.TYPE);
                value.setValue(20_000);
                DevicesSavedData.load(level).getDevice(source(false), CreativeBatteryDevice.class).voltage = 20.0;
            }
            case "wire", "configure_on", "meter", "repair_wire" -> {
                near(voltage(load(true)), 20.0, 0.05, "Actual PG item powers API bench");
                near(voltage(load(false)), 20.0, 0.05, "Actual CEE item powers API bench");
            }
            case "configure" -> {
                // After configure, the primary bench load must read 0 V and the other bench's
                // load_a must carry no current.
                near(voltage(load(true)), 0.0, 1.0e-3, "API source responds to actual client enable click");
                DeviceResults other = ElectricalMeasurements.read(level, load(false));
                require(other.status() == MeasurementStatus.VALID &&
                        Math.abs(other.element("load_a").orElseThrow().meanCurrentAmps()) < 1.0e-8,
                        "Other client's API load configuration did not take effect");
            }
            case "panel_edit" -> {
                var panel = (ElectricalPanelBlockEntity) level.getBlockEntity(PANEL);
                var attachment = panel.getAttachments()[ElectricalPanelSlot.THIRD_LEFT.ordinal()];
                CompoundTag tag = new CompoundTag();
                attachment.write(tag, true, level.registryAccess());
                require(tag.getString("Color").equals("blue") && tag.getDouble("ApiStoredVoltage") > 69.0,
                        "Native dye edit lost panel configuration or accepted storage");
            }
            case "board_edit" -> {
                var board = (CircuitBoardBlockEntity) level.getBlockEntity(BOARD);
                // The board must carry the edited name and the same component UUID set as before
                // editing.
                require(board.getSchematic().getName().equals("WWPG API client edited"),
                        "Native creative board edit packet did not update its design");
                require(board.getComponentsStream().map(value -> value.uuid)
                        .collect(Collectors.toSet()).equals(boardIds),
                        "Native edit replaced component identities");
                var shunt = board.getComponentsStream().filter(component -> ComponentRegistry.getId(component.component)
                        .toString().equals("wwpg_api_upstream:api_shunt")).findFirst().orElseThrow();
                // The float comparison is exact, so the shunt must hold precisely 100.
                require(shunt.get(ResistorComponent.RESISTANCE) == 100F && !shunt.destroyed,
                        "Native GUI edit lost shunt settings");
                var table = (CircuitDesignTableBlockEntity) level.getBlockEntity(TABLE);
                ArrayList<ItemStack> copiedItems = new ArrayList<>();
                copiedItems.add(table.getInventory().getItem(0));
                // Copies can sit in table output slot 0 or in any player's main inventory.
                players.forEach(player -> copiedItems.addAll(player.getInventory().items));
                var schematicItems = copiedItems.stream().filter(stack -> stack.is(ModdedItems.CIRCUIT_SCHEMATIC.get())).toList();
                var copies = schematicItems.stream()
                        .map(stack -> CircuitSchematic.fromStack(level.registryAccess(), stack))
                        .filter(Objects::nonNull).toList();
                CompoundTag expectedCopy = table.getSchematic().serializeSafeNbt(level.registryAccess());
                // A copy matches only with three components, the edited name and safe NBT equal to
                // the table's current schematic.
                long matchingCopies = copies.stream().filter(copy -> copy.components().size() == 3 &&
                        "WWPG API client edited".equals(copy.getName()) &&
                        copy.serializeSafeNbt(level.registryAccess()).equals(expectedCopy)).count();
                require(matchingCopies > 0L,
                        "Native schematic item copy/load did not reach the server/player inventory");
                require(table.getSchematic().components().size() == 3 &&
                        table.getSchematicName().equals("WWPG API client edited"),
                        "Native copy lost the editable design");
                near(voltage(BOARD), 20.0, 0.1, "Board stayed powered during editing");
                WorldWidePowerGrid.LOGGER.info("API_WORKSHOP_NATIVE_COPY_PASSED: schematicItems={}; blankItems={}; parsedCopies={}; matchingCopies={}; fullNativeCopyNbt=true; boardComponentIdsPreserved=true",
                        schematicItems.size(), schematicItems.size() - copies.size(), copies.size(), matchingCopies);
            }
            case "repair" -> near(voltage(load(true)), 0.0, 1.0e-3, "Native cutter disconnected the API load");
            // All nine phase names are handled above, so this case covers only loading and done.
            default -> { }
        }
    }
    private static void near(double actual, double expected, double tolerance, String label) {
        // Non-finite readings always fail. For example, 19.97 against 20.0 with tolerance 0.05
        // passes.
        require(Double.isFinite(actual) && Math.abs(actual - expected) <= tolerance,
                label + ": expected " + expected + ", got " + actual);
    }
    private static void require(boolean value, String message) {
        // Every check failure surfaces as IllegalStateException carrying this message.
        if (!value) throw new IllegalStateException(message);
    }
}
