/*
 * Runs a three-phase restart game test, with the phase taken from the system property
 * wwpg.test.restartPhase (SETUP, ARM or VERIFY), that checks pending wire retirements survive a
 * save made before the chunk's entities are ready. SETUP wires a source to two example capacitors,
 * charges them, and on server stop writes their state and wire UUIDs to an NBT file. ARM holds
 * entity loading, replaces both capacitors so their saved wires are queued for removal, and saves
 * while the hold lasts. VERIFY confirms the queue came back from disk, waits for retirement to
 * finish, then rewires. A ServerStoppingEvent listener, armed by the accepted flag, does each
 * phase's final save.
 */
package org.zalmeren.wwpg.gametest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.MeasurementStatus;
import org.zalmeren.wwpg.api.neoforge.ElectricalMeasurements;
import org.zalmeren.wwpg.extension.ApiCeeWireIdentities;
import org.zalmeren.wwpg.extension.ApiCircuits;
import org.zalmeren.wwpg.extension.ApiTerminals;
import org.zalmeren.wwpg.wiring.RemovedWires;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.wire.WireEntity;

@GameTestHolder("wwpg_api_pending_restart")
@PrefixGameTestTemplate(false)
public final class ExtensionApiPendingRestartGameTests {
    /**
     * Fixed position shared by all phases so each restart finds the same chunk; 15360 / 16 = 960
     * exactly, so SOURCE starts its chunk and LOAD (x + 3) and CEE_LOAD (x + 6) fall in the same
     * chunk.
     */
    private static final BlockPos SOURCE = new BlockPos(15360, 64, 15360);
    private static final BlockPos LOAD = SOURCE.east(3);
    private static final BlockPos CEE_LOAD = SOURCE.east(6);
    /**
     * Relative path, so it resolves against the working directory and outlives the server: SETUP
     * writes it on stop, ARM and VERIFY read it back.
     */
    private static final Path EXPECTED = Path.of("extension-api-pending-before-restart.nbt");

    /**
     * Listener for level loads that installs the entity-load hold on the source chunk before the
     * first tick, so the ARM and VERIFY boots cannot read its saved entities while startup touches
     * the chunk. It ignores non-server levels, dimensions other than the overworld, and SETUP,
     * which needs no hold.
     */
    public static void installBeforeStartup(final LevelEvent.Load event) {
        // A missing property counts as SETUP, the same default the test method uses.
        final String phase = System.getProperty("wwpg.test.restartPhase", "SETUP");
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(Level.OVERWORLD)
                || (!phase.equals("ARM") && !phase.equals("VERIFY"))) return;
        DelayedEntityLoads.hold(level, new ChunkPos(SOURCE), 1_000_000);
        WorldWidePowerGrid.LOGGER.info(
                "API_PENDING_STARTUP_GATE: phase={}, installedBeforeFirstTick=true",
                phase);
    }

    /**
     * Dispatches on the phase: SETUP returns after scheduling its own sequence, ARM returns after
     * its sequence, and every other path runs the VERIFY sequence. Fails at once on an unknown
     * phase.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void sameOwnerRetirementSurvivesSavingBeforeEntityReadiness(
            final GameTestHelper h
    ) throws IOException {
        final ServerLevel level = h.getLevel();
        final ChunkPos chunk = new ChunkPos(SOURCE);
        final String phase = System.getProperty("wwpg.test.restartPhase", "SETUP");
        h.assertTrue(
                Set.of("SETUP", "ARM", "VERIFY").contains(phase),
                "Unknown pending-retirement phase " + phase
        );
        // Set only at the end of a passing sequence, so a failed or unfinished run never saves or
        // writes the expected file from the stop listener.
        final AtomicBoolean accepted = new AtomicBoolean();
        // The event bus is global, so the listener compares servers to skip stops that belong to
        // another server instance.
        final Consumer<ServerStoppingEvent> stopping = event -> {
            if (event.getServer() != level.getServer() || !accepted.get()) return;
            // At ARM shutdown the hold must still be in force and both retirements still pending,
            // with the replacements carrying no history; only then is the world saved and the hold
            // released.
            if (phase.equals("ARM")) {
                h.assertTrue(
                        !level.areEntitiesLoaded(chunk.toLong()),
                        "ARM gate expired before shutdown"
                );
                h.assertTrue(
                        ApiTerminals.pendingRemoval(level, LOAD)
                                && ApiTerminals.pendingRemoval(level, CEE_LOAD),
                        "Pending retirements disappeared before shutdown"
                );
                assertEmptyHistory(h, LOAD);
                assertEmptyHistory(h, CEE_LOAD);
                // Unforcing before the saves keeps the forced-chunk record, which lives in data
                // storage, from loading the chunk at the next startup.
                level.setChunkForced(chunk.x, chunk.z, false);
                level.getDataStorage().save();
                level.getChunkSource().save(true);
                WorldWidePowerGrid.LOGGER.info(
                        "API_PENDING_RESTART_ARMED: actualInboxHeld=true, "
                                + "savedBeforeReady=true, replacementZeroCharge=true, "
                                + "nativePG=true, nativeCEE=true"
                );
                // Released only after both saves, so what reaches disk was written while entities
                // were still unavailable.
                DelayedEntityLoads.release(level, chunk);
            } else if (phase.equals("SETUP")) {
                final CompoundTag tag = new CompoundTag();
                tag.put("Capacitor", saved(h, LOAD));
                tag.put("CeeCapacitor", saved(h, CEE_LOAD));
                final Set<WorldNetworks.PartId> savedPgIds =
                        ApiTerminals.savedPgWireIdentities(level, LOAD);
                final Set<UUID> savedCeeIds =
                        ApiCeeWireIdentities.get(level).idsAt(CEE_LOAD);
                // Each load gets two wires from connect, so any other count means one wire system
                // lost a wire before SETUP saved.
                h.assertTrue(
                        savedPgIds.size() == 2 && savedCeeIds.size() == 2,
                        "Pending-restart SETUP lost either wire system"
                );
                // Keys are numbered in set iteration order; the later phases rebuild sets from
                // Wire0/Wire1 and CeeWire0/CeeWire1, so the order does not matter.
                int index = 0;
                for (final WorldNetworks.PartId id : savedPgIds) {
                    h.assertTrue(
                            id instanceof WorldNetworks.SimpleId,
                            "Pending fixture expects simple PG wires"
                    );
                    tag.putUUID("Wire" + index++, ((WorldNetworks.SimpleId) id).id());
                }
                index = 0;
                for (final UUID id : savedCeeIds) tag.putUUID("CeeWire" + index++, id);
                try {
                    // A Consumer cannot throw a checked exception, so a write failure is rethrown
                    // unchecked and the stop listener fails loudly.
                    NbtIo.writeCompressed(tag, EXPECTED);
                } catch (final IOException error) {
                    throw new IllegalStateException(error);
                }
                level.setChunkForced(chunk.x, chunk.z, false);
                level.getDataStorage().save();
                level.getChunkSource().save(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, stopping);

        if (phase.equals("SETUP")) {
            // Forcing and then fetching the chunk loads it synchronously so the block edits below
            // land at once.
            level.setChunkForced(chunk.x, chunk.z, true);
            level.getChunkAt(SOURCE);
            for (final BlockPos pos : new BlockPos[] {SOURCE, LOAD, CEE_LOAD}) {
                // Each spot is cleared to air over a stone floor before the example blocks are
                // placed, so the blocks start fresh.
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
            }
            example(h, SOURCE, "source");
            example(h, LOAD, "capacitor");
            example(h, CEE_LOAD, "capacitor");
            // Waits until all three blocks accept wiring, wires them, then gives 30 ticks for the
            // capacitors to charge before checking.
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(
                            ApiTerminals.canWire(level, SOURCE)
                                    && ApiTerminals.canWire(level, LOAD)
                                    && ApiTerminals.canWire(level, CEE_LOAD),
                            "Waiting for SETUP readiness"
                    ))
                    .thenExecute(() -> connect(h))
                    .thenIdle(30)
                    .thenExecute(() -> {
                        // A stored voltage above 1.0 proves the capacitors were really charged, so
                        // later phases can tell inherited charge from a fresh zero.
                        h.assertTrue(
                                saved(h, LOAD).getDouble("StoredVoltage") > 1.0
                                        && saved(h, CEE_LOAD).getDouble("StoredVoltage") > 1.0,
                                "SETUP must save actual charged storage"
                        );
                        // Arms the stop listener, which saves again and writes the expected file
                        // when the server stops.
                        accepted.set(true);
                        level.getDataStorage().save();
                        level.getChunkSource().save(true);
                        DynamicGameTests.audit(h);
                    })
                    .thenSucceed();
            return;
        }

        // ARM and VERIFY both need the file SETUP wrote; a missing file throws IOException and
        // fails the test.
        final CompoundTag expected = NbtIo.readCompressed(EXPECTED, NbtAccounter.unlimitedHeap());
        // A missing ownership file maps to -1, which fails the format-2 check just like any other
        // version.
        final int format = ApiTerminals.savedOwnershipFormat(level).orElse(-1);
        h.assertTrue(
                format == 2,
                "Pending restart requires an actually loaded format-2 ownership file"
        );
        // Set.of rejects duplicates, so two equal saved UUIDs would throw here rather than
        // silently shrink the set.
        final Set<WorldNetworks.PartId> pg = Set.of(
                new WorldNetworks.SimpleId(expected.getUUID("Wire0")),
                new WorldNetworks.SimpleId(expected.getUUID("Wire1"))
        );
        final Set<UUID> cee = Set.of(
                expected.getUUID("CeeWire0"),
                expected.getUUID("CeeWire1")
        );
        // If startup already loaded the chunk, its entities must still be held. In ARM the block
        // entities must match what SETUP saved; in VERIFY they must be the empty replacements ARM
        // saved.
        if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) != null) {
            h.assertTrue(
                    !level.areEntitiesLoaded(chunk.toLong()),
                    "Startup consumed entity IO before the fixture gate"
            );
            if (phase.equals("ARM")) {
                checkHistory(h, expected.getCompound("Capacitor"), saved(h, LOAD));
                checkHistory(h, expected.getCompound("CeeCapacitor"), saved(h, CEE_LOAD));
            } else {
                assertEmptyHistory(h, LOAD);
                assertEmptyHistory(h, CEE_LOAD);
            }
            assertUnreadyApiFrame(h);
            WorldWidePowerGrid.LOGGER.info(
                    "API_PENDING_PRE_FIXTURE: phase={}, diskHistoryUnchanged=true, "
                            + "apiObjects=0, resultsUnavailable=true, loadGeometryCached={}, "
                            + "ceeGeometryCached={}",
                    phase,
                    ApiTerminals.existing(level, LOAD) != null,
                    ApiTerminals.existing(level, CEE_LOAD) != null
            );
        }
        // Checked whether or not startup touched the chunk, because the API must report not ready
        // until entities load.
        assertUnreadyApiFrame(h);
        // VERIFY reads the pending identities from disk; they must equal the wire UUIDs SETUP
        // recorded exactly.
        if (phase.equals("VERIFY")) {
            h.assertTrue(
                    ApiTerminals.pendingPgWireIdentities(level, LOAD).equals(pg),
                    "Disk lost exact pending PG removal identities"
            );
            h.assertTrue(
                    ApiTerminals.pendingCeeWireIdentities(level, CEE_LOAD).equals(cee),
                    "Disk lost exact pending CEE removal identities"
            );
        }

        // ARM holds for 1_000_000 so entities stay unavailable through shutdown; VERIFY holds for
        // only 100, letting the hold expire so retirement can finish later in its sequence.
        DelayedEntityLoads.hold(level, chunk, phase.equals("ARM") ? 1_000_000 : 100);
        level.setChunkForced(chunk.x, chunk.z, true);
        level.getChunkAt(SOURCE);

        // Forcing the chunk did not bring in its entities, which proves the hold is intercepting
        // real disk loading.
        h.assertTrue(
                !level.areEntitiesLoaded(chunk.toLong()),
                "Pending restart did not hold real disk entity loading"
        );
        assertUnreadyApiFrame(h);
        // Before replacement, the block entities still carry SETUP's history and charge, so the
        // removal below retires charged devices.
        if (phase.equals("ARM")) {
            checkHistory(h, expected.getCompound("Capacitor"), saved(h, LOAD));
            checkHistory(h, expected.getCompound("CeeCapacitor"), saved(h, CEE_LOAD));
            h.assertTrue(
                    saved(h, LOAD).getDouble("StoredVoltage") > 1.0
                            && saved(h, CEE_LOAD).getDouble("StoredVoltage") > 1.0,
                    "ARM must replace previously charged devices"
            );
            // Setting air and then placing a fresh block physically removes each capacitor, which
            // must queue its saved wires for removal even though those wire entities are not
            // loaded.
            level.setBlockAndUpdate(LOAD, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(CEE_LOAD, Blocks.AIR.defaultBlockState());
            example(h, LOAD, "capacitor");
            example(h, CEE_LOAD, "capacitor");
            h.assertTrue(
                    ApiTerminals.pendingPgWireIdentities(level, LOAD).equals(pg),
                    "Physical removal did not queue saved PG wires"
            );
            h.assertTrue(
                    ApiTerminals.pendingCeeWireIdentities(level, CEE_LOAD).equals(cee),
                    "Physical removal did not queue saved CEE wires"
            );
            // The new blocks must start with zero voltage, current and commit count.
            assertEmptyHistory(h, LOAD);
            assertEmptyHistory(h, CEE_LOAD);
            ExtensionApiLifecycleGameTests.assertLoadingWireRejection(h, LOAD);
            ExtensionApiLifecycleGameTests.assertLoadingWireRejection(h, CEE_LOAD);
            // Waits until the held inbox holds exactly the saved PG wires, unbound, then idles 10
            // ticks and arms the save while entities are still held; the stop listener finishes
            // the ARM checks.
            h.startSequence()
                    .thenWaitUntil(
                            () -> assertDeserializedPgWiresDeferred(h, chunk, pg)
                    )
                    .thenIdle(10)
                    .thenExecute(() -> {
                        h.assertTrue(
                                !level.areEntitiesLoaded(chunk.toLong()),
                                "ARM must save while entities remain unavailable"
                        );
                        assertEmptyHistory(h, LOAD);
                        assertEmptyHistory(h, CEE_LOAD);
                        assertUnreadyApiFrame(h);
                        accepted.set(true);
                        level.getDataStorage().save();
                        level.getChunkSource().save(true);
                        DynamicGameTests.audit(h);
                    })
                    .thenSucceed();
            return;
        }
        assertEmptyHistory(h, LOAD);
        assertEmptyHistory(h, CEE_LOAD);
        // Same deferred-wire wait as ARM, but the 100-tick hold then expires, and the sequence
        // waits for wiring to be allowed again before checking the finished retirement.
        h.startSequence()
                .thenWaitUntil(
                        () -> assertDeserializedPgWiresDeferred(h, chunk, pg)
                )
                .thenIdle(10)
                .thenExecute(() -> {
                    h.assertTrue(
                            !level.areEntitiesLoaded(chunk.toLong()),
                            "VERIFY must inspect replacement state before entity readiness"
                    );
                    assertEmptyHistory(h, LOAD);
                    assertEmptyHistory(h, CEE_LOAD);
                    assertUnreadyApiFrame(h);
                    ExtensionApiLifecycleGameTests.assertLoadingWireRejection(h, LOAD);
                    ExtensionApiLifecycleGameTests.assertLoadingWireRejection(h, CEE_LOAD);
                })
                .thenWaitUntil(() -> h.assertTrue(
                        ApiTerminals.canWire(level, LOAD)
                                && ApiTerminals.canWire(level, CEE_LOAD),
                        "Waiting for durable retirement to finish safely"
                ))
                .thenIdle(3)
                .thenExecute(() -> {
                    // Each retired PG wire must be gone from the world networks and recorded in
                    // RemovedWires, so it cannot come back on a later load.
                    final WorldNetworks world =
                            GlobalElectricNetworks.getWorldNetworks(level);
                    for (final WorldNetworks.PartId id : pg) {
                        h.assertTrue(
                                world.getPart(id) == null,
                                "Saved-before-ready PG wire reappeared after restart: " + id
                        );
                        h.assertTrue(
                                RemovedWires.get(level).contains(
                                        ((WorldNetworks.SimpleId) id).id()
                                ),
                                "Retired PG wire lacks a durable removal tombstone"
                        );
                    }
                    // No CEE wire at the load may still carry a retired UUID.
                    h.assertTrue(
                            ApiCeeWireIdentities.get(level).idsAt(CEE_LOAD).stream()
                                    .noneMatch(cee::contains),
                            "Saved-before-ready CEE wire reappeared after restart"
                    );
                    h.assertTrue(
                            !ApiTerminals.pendingRemoval(level, LOAD)
                                    && !ApiTerminals.pendingRemoval(level, CEE_LOAD),
                            "Completed retirement was not cleared"
                    );
                    // Replacements must hold exactly zero charge after retirement, showing none
                    // leaked from the old devices.
                    h.assertTrue(
                            saved(h, LOAD).getDouble("StoredVoltage") == 0.0
                                    && saved(h, CEE_LOAD).getDouble("StoredVoltage") == 0.0,
                            "Replacement inherited old charge or ghost power"
                    );
                    // Wires the replacements again with new wires, so the next step can check that
                    // cleanup left them alone.
                    connect(h);
                })
                .thenIdle(30)
                .thenExecute(() -> {
                    h.assertTrue(
                            saved(h, LOAD).getDouble("StoredVoltage") > 1.0
                                    && saved(h, CEE_LOAD).getDouble("StoredVoltage") > 1.0,
                            "Fresh wires failed to power both replacements"
                    );
                    // The two fresh PG wires must survive cleanup and must not reuse a retired
                    // UUID.
                    h.assertTrue(
                            ApiTerminals.savedPgWireIdentities(level, LOAD).size() == 2
                                    && ApiTerminals.savedPgWireIdentities(level, LOAD)
                                    .stream()
                                    .noneMatch(pg::contains),
                            "Cleanup deleted new PG wires or reused retired IDs"
                    );
                    h.assertTrue(
                            ApiCeeWireIdentities.get(level).idsAt(CEE_LOAD).size() == 2
                                    && ApiCeeWireIdentities.get(level).idsAt(CEE_LOAD).stream()
                                    .noneMatch(cee::contains),
                            "Cleanup deleted new CEE wires or reused retired IDs"
                    );
                    WorldWidePowerGrid.LOGGER.info(
                            "API_PENDING_RESTART_PASSED: actualInboxHeld=true, "
                                    + "savedBeforeReady=true, diskTombstonesVerified=true, "
                                    + "nativePG=true, nativeCEE=true, replacementIsolated=true, "
                                    + "replacementZeroCharge=true, newWiresPowered=true, "
                                    + "ownershipVersion={}",
                            format
                    );
                    // The stop listener has no VERIFY branch, so this flag only permits a shutdown
                    // that does nothing more.
                    accepted.set(true);
                    level.getDataStorage().save();
                    level.getChunkSource().save(true);
                    DynamicGameTests.audit(h);
                })
                .thenSucceed();
    }

    /**
     * Joins terminals 0 to 0 and 1 to 1 between the source and each load; the true calls produce
     * the wires later counted at LOAD by savedPgWireIdentities, the false calls those counted at
     * CEE_LOAD by ApiCeeWireIdentities.
     */
    private static void connect(final GameTestHelper h) {
        WiringGameTests.connect(h, SOURCE, 0, LOAD, 0, true);
        WiringGameTests.connect(h, SOURCE, 1, LOAD, 1, true);
        WiringGameTests.connect(h, SOURCE, 0, CEE_LOAD, 0, false);
        WiringGameTests.connect(h, SOURCE, 1, CEE_LOAD, 1, false);
    }

    /**
     * Places a block from the wwpg_api_example namespace, first asserting it is registered so a
     * missing add-on fails with a clear message.
     */
    private static void example(
            final GameTestHelper h,
            final BlockPos pos,
            final String name
    ) {
        final ResourceLocation id =
                ResourceLocation.fromNamespaceAndPath("wwpg_api_example", name);
        h.assertTrue(
                BuiltInRegistries.BLOCK.containsKey(id),
                "Independent add-on missing: " + id
        );
        h.getLevel().setBlockAndUpdate(
                pos,
                BuiltInRegistries.BLOCK.get(id).defaultBlockState()
        );
    }

    /**
     * Serializes the block entity afresh on each call, so every read reflects its current state;
     * fails if the position has no block entity.
     */
    private static CompoundTag saved(final GameTestHelper h, final BlockPos pos) {
        final BlockEntity entity = h.getLevel().getBlockEntity(pos);
        h.assertTrue(entity != null, "Pending fixture block entity missing at " + pos);
        return entity.saveWithoutMetadata(h.getLevel().registryAccess());
    }

    /**
     * CompoundTag getters return 0 for missing keys, so a tag without these keys also counts as
     * empty history.
     */
    private static void assertEmptyHistory(final GameTestHelper h, final BlockPos pos) {
        final CompoundTag state = saved(h, pos);
        h.assertTrue(
                state.getDouble("StoredVoltage") == 0.0
                        && state.getDouble("StoredCurrent") == 0.0
                        && state.getLong("CommitCount") == 0,
                "Fresh replacement inherited accepted storage/history before its first solve at "
                        + pos + ": " + state
        );
    }

    /**
     * Compares raw tags with Objects.equals, so a key missing from both tags passes while a key
     * present in only one fails.
     */
    private static void checkHistory(
            final GameTestHelper h,
            final CompoundTag expected,
            final CompoundTag actual
    ) {
        for (final String key : new String[] {
                "StoredVoltage",
                "StoredCurrent",
                "CommitCount",
                "WWPGExampleStateVersion"
        }) {
            h.assertTrue(
                    Objects.equals(expected.get(key), actual.get(key)),
                    "ARM changed saved " + key + " before the first solve"
            );
        }
    }

    /**
     * For all three positions, the extension must have created no simulation objects and
     * measurements must read NOT_READY with no nodes, elements or electrical state.
     */
    private static void assertUnreadyApiFrame(final GameTestHelper h) {
        for (final BlockPos pos : new BlockPos[] {SOURCE, LOAD, CEE_LOAD}) {
            h.assertTrue(
                    ApiCircuits.objectCount(h.getLevel(), pos) == 0,
                    "Startup created extension simulation objects before entity readiness at "
                            + pos
            );
            final DeviceResults reading =
                    ElectricalMeasurements.read(h.getLevel(), pos);
            h.assertTrue(
                    reading.status() == MeasurementStatus.NOT_READY
                            && reading.nodes().isEmpty()
                            && reading.elements().isEmpty()
                            && reading.electricalState().isEmpty(),
                    "Startup exposed accepted API state before readiness at " + pos
            );
        }
    }

    /**
     * Used inside thenWaitUntil, so failed assertions are retried each tick until the held inbox
     * holds exactly the expected PG wire UUIDs. Each held wire must have no wire graph bound, and
     * the chunk's entities must still be unloaded.
     */
    private static void assertDeserializedPgWiresDeferred(
            final GameTestHelper h,
            final ChunkPos chunk,
            final Set<WorldNetworks.PartId> expected
    ) {
        // Only WireEntity instances from the held inbox count; other held entities are ignored.
        final List<WireEntity> wires = DelayedEntityLoads.heldEntities(h.getLevel(), chunk).stream()
                .filter(WireEntity.class::isInstance)
                .map(WireEntity.class::cast)
                .toList();
        final Set<WorldNetworks.PartId> ids = wires.stream()
                .map(wire -> new WorldNetworks.SimpleId(wire.getUUID()))
                .collect(Collectors.toSet());
        h.assertTrue(
                ids.equals(expected),
                "Waiting for the exact saved PG wire entities in the held native IO inbox"
        );
        h.assertTrue(
                wires.stream().allMatch(wire -> wire.getWire() == null),
                "Entity deserialization bound a native PG graph before its server tick"
        );
        h.assertTrue(
                !h.getLevel().areEntitiesLoaded(chunk.toLong()),
                "Deferred-wire proof requires an actually held native entity inbox"
        );
    }
}
