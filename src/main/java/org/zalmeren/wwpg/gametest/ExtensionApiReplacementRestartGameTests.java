/*
 * Runs a two-JVM restart test of the extension API: a SETUP run builds an example source and two
 * example capacitors, wires and charges them, and on server stop records their saved state and
 * wire UUIDs to an NBT file. A later VERIFY run reads that file and reloads the world with entity
 * loading held back. It swaps both capacitors for native creative resistors before the saved wires
 * appear, then checks that the old wires are retired and that fresh wiring powers the resistors.
 * It ends by restoring and recharging the example blocks, so the stop listener writes a fresh file
 * for the next run.
 */
package org.zalmeren.wwpg.gametest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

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
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.api.MeasurementStatus;
import org.zalmeren.wwpg.api.VoltageMeasurement;
import org.zalmeren.wwpg.api.neoforge.ElectricalMeasurements;
import org.zalmeren.wwpg.extension.ApiCeeWireIdentities;
import org.zalmeren.wwpg.extension.ApiTerminals;
import org.zalmeren.wwpg.wiring.RemovedWires;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.resistor.ResistorBlockEntity;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;

@GameTestHolder("wwpg_api_restart")
@PrefixGameTestTemplate(false)
public final class ExtensionApiReplacementRestartGameTests {

    /**
     * Chunk x and z are 13312 / 16 = 832 and the chunk spans 13312 to 13327, so SOURCE, LOAD
     * (13315) and CEE_LOAD (13318) all sit in one chunk; forcing that single chunk loads all three
     * blocks.
     */
    private static final BlockPos SOURCE = new BlockPos(13_312, 64, 13_312);
    private static final BlockPos LOAD = SOURCE.east(3);
    private static final BlockPos CEE_LOAD = SOURCE.east(6);
    /**
     * Relative path, so it resolves against each run's working directory; SETUP and VERIFY share
     * it only if both start in the same directory.
     */
    private static final Path EXPECTED =
            Path.of("extension-api-replacement-before-restart.nbt");

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void coldOwnerReplacementDuringDelayedEntityLoadingRetiresOnlyOldWires(
            GameTestHelper helper) throws IOException {
        ServerLevel level = helper.getLevel();
        ChunkPos chunk = new ChunkPos(SOURCE);
        // Any property value other than exactly "VERIFY", including an absent one, selects the
        // SETUP path.
        boolean verifyPhase = "VERIFY".equals(System.getProperty("wwpg.test.restartPhase", "SETUP"));
        // Stays false until a phase has checked its charged state and flushed saves, so a server
        // stop before that point writes no reference file.
        AtomicBoolean shutdownAccepted = new AtomicBoolean();
        // Runs during server shutdown rather than inside the test, so the recorded state is what
        // the world holds just before it is written to disk for the next JVM. The server-identity
        // check ignores stops of any other server instance.
        Consumer<ServerStoppingEvent> captureState = event -> {
            if (event.getServer() != level.getServer() || !shutdownAccepted.get()) return;
            CompoundTag expected = new CompoundTag();
            expected.put("Capacitor", saved(helper, LOAD));
            expected.put("CeeCapacitor", saved(helper, CEE_LOAD));
            // The set comes from a HashSet, so the order of Wire0 and Wire1 is arbitrary; VERIFY
            // reads them back into Set.of, where order does not matter.
            Set<UUID> oldNativeIds = wireIds(helper, LOAD);
            helper.assertTrue(oldNativeIds.size() == 2,
                    "Cold replacement setup lost its saved wires before shutdown");
            // The size-2 assertion above means both UUIDs are distinct, which Set.of in VERIFY
            // relies on, since it rejects duplicates.
            int nativeIndex = 0;
            for (UUID id : oldNativeIds) expected.putUUID("Wire" + nativeIndex++, id);
            Set<UUID> oldCeeIds = ApiCeeWireIdentities.get(level).idsAt(CEE_LOAD);
            helper.assertTrue(oldCeeIds.size() == 2,
                    "Cold replacement setup lost its two saved CEE wire identities");
            int ceeIndex = 0;
            for (UUID id : oldCeeIds) expected.putUUID("CeeWire" + ceeIndex++, id);
            // The lambda cannot throw a checked exception, so a write failure is rethrown
            // unchecked and surfaces during shutdown.
            try { NbtIo.writeCompressed(expected, EXPECTED); }
            catch (IOException error) { throw new IllegalStateException(error); }
        };
        // Registered in both phases, so VERIFY's closing rearm also rewrites the reference file at
        // shutdown.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, captureState);
        if (!verifyPhase) {
            // Forcing the chunk keeps the blocks and their wire entities loaded while the sequence
            // runs and until the save.
            level.setChunkForced(chunk.x, chunk.z, true);
            level.getChunkAt(SOURCE);
            for (BlockPos position : new BlockPos[]{SOURCE, LOAD, CEE_LOAD}) {
                // Each position is cleared first and given stone underneath, so the example blocks
                // are placed fresh onto a known floor.
                level.setBlockAndUpdate(position, Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(position.below(), Blocks.STONE.defaultBlockState());
            }
            example(helper, SOURCE, "source");
            example(helper, LOAD, "capacitor");
            example(helper, CEE_LOAD, "capacitor");
            // Wiring waits until all three positions accept wires, because the chunk and its
            // entities may still be becoming ready when the test starts.
            helper.startSequence()
                    .thenWaitUntil(() -> helper.assertTrue(
                            ApiTerminals.canWire(level, SOURCE) && ApiTerminals.canWire(level, LOAD)
                            && ApiTerminals.canWire(level, CEE_LOAD),
                            "Waiting for cold SETUP chunk/entity readiness"))
                    .thenExecute(() -> {
                        // The final argument is true for both LOAD connections and false for both
                        // CEE_LOAD connections; later checks read LOAD's wires as native cords and
                        // CEE_LOAD's through the CEE identity registry.
                        WiringGameTests.connect(helper, SOURCE, 0, LOAD, 0, true);
                        WiringGameTests.connect(helper, SOURCE, 1, LOAD, 1, true);
                        WiringGameTests.connect(helper, SOURCE, 0, CEE_LOAD, 0, false);
                        WiringGameTests.connect(helper, SOURCE, 1, CEE_LOAD, 1, false);
                    })
                    .thenIdle(30).thenExecute(() -> {
                        helper.assertTrue(saved(helper, LOAD).getDouble("StoredVoltage") > 1.0,
                                "Cold replacement setup must save charged storage");
                        helper.assertTrue(saved(helper, CEE_LOAD).getDouble("StoredVoltage") > 1.0,
                                "Cold replacement setup must save CEE-wired charged storage");
                        helper.assertTrue(wireIds(helper, LOAD).size() == 2,
                                "Cold replacement setup must save two native PG wires");
                        // The flag is set before the saves, so the shutdown listener records only
                        // after the charge and wire-count checks have passed.
                        shutdownAccepted.set(true);
                        level.getDataStorage().save();
                        level.getChunkSource().save(true);
                        DynamicGameTests.audit(helper);
                    })
                    .thenSucceed();
            return;
        }

        // Reads the file the previous JVM's shutdown listener wrote; if SETUP never completed, the
        // file is missing and this throws IOException.
        CompoundTag expected = NbtIo.readCompressed(EXPECTED, NbtAccounter.unlimitedHeap());
        // A missing saved format maps to -1, so the failure message shows it instead of throwing.
        int loadedFormat = ApiTerminals.savedOwnershipFormat(level).orElse(-1);
        helper.assertTrue(loadedFormat == 2,
                "Cold replacement requires actual disk-loaded ownership format 2, got " + loadedFormat);
        Set<UUID> oldIds = Set.of(expected.getUUID("Wire0"), expected.getUUID("Wire1"));
        Set<UUID> oldCeeIds = Set.of(expected.getUUID("CeeWire0"),
                expected.getUUID("CeeWire1"));
        // A null sidecar at both capacitor positions shows that nothing in this JVM has created
        // API state there yet, so the later state must come from disk.
        helper.assertTrue(ApiTerminals.existing(level, LOAD) == null,
                "Cold replacement proof requires a genuinely fresh API sidecar");
        helper.assertTrue(ApiTerminals.existing(level, CEE_LOAD) == null,
                "Cold CEE replacement proof requires a genuinely fresh API sidecar");
        // Keep the chunk's entities unloaded so the blocks are replaced before the saved wires appear.
        DelayedEntityLoads.hold(level, chunk, 100);
        level.setChunkForced(chunk.x, chunk.z, true);
        level.getChunkAt(SOURCE);
        // The blocks are loaded, but the wire entities must still be pending; otherwise the
        // replacement would not happen before the old wires appear.
        helper.assertTrue(!level.areEntitiesLoaded(chunk.toLong()),
                "Cold replacement did not defer disk-loaded wire entities");
        CompoundTag loaded = saved(helper, LOAD);
        // Objects.equals also treats a key that is absent from both tags as equal, so only a
        // changed or newly appearing value fails.
        for (String key : new String[]{
                "StoredVoltage", "StoredCurrent", "CommitCount", "WWPGExampleStateVersion"}) {
            helper.assertTrue(Objects.equals(expected.getCompound("Capacitor").get(key), loaded.get(key)),
                    "Cold replacement changed saved " + key + " before its first solve");
        }
        helper.assertTrue(loaded.getDouble("StoredVoltage") > 1.0,
                "Cold replacement reference was not charged");
        CompoundTag loadedCee = saved(helper, CEE_LOAD);
        for (String key : new String[]{
                "StoredVoltage", "StoredCurrent", "CommitCount", "WWPGExampleStateVersion"}) {
            helper.assertTrue(Objects.equals(expected.getCompound("CeeCapacitor").get(key), loadedCee.get(key)),
                    "Cold CEE replacement changed saved " + key + " before its first solve");
        }
        helper.assertTrue(loadedCee.getDouble("StoredVoltage") > 1.0,
                "Cold CEE replacement reference was not charged");
        // Replacing the example capacitors with native creative resistors while their wire
        // entities are still held back is the situation under test.
        level.setBlockAndUpdate(LOAD, ModdedBlocks.CREATIVE_RESISTOR.getDefaultState());
        level.setBlockAndUpdate(CEE_LOAD, ModdedBlocks.CREATIVE_RESISTOR.getDefaultState());
        helper.assertTrue(ElectricalMeasurements.read(level, LOAD).status()
                == MeasurementStatus.NOT_READY, "Native replacement inherited saved API results");
        helper.assertTrue(ElectricalMeasurements.read(level, CEE_LOAD).status()
                == MeasurementStatus.NOT_READY, "CEE-wired native replacement inherited saved API results");
        // After five ticks the entity hold must still be active, so the rejection check and node
        // registration also happen inside the partial-load window.
        helper.startSequence().thenIdle(5).thenExecute(() -> {
            helper.assertTrue(!level.areEntitiesLoaded(chunk.toLong()),
                    "Cold native replacement missed the partial-load window");
            ExtensionApiLifecycleGameTests.assertLoadingWireRejection(helper, SOURCE);
            WorldNetworks world = GlobalElectricNetworks.getWorldNetworks(level);
            // Registers both terminals of each replacement block as world network endpoints before
            // the held wire entities arrive.
            world.addAndMigrateNode(new BlockWireEndpoint(LOAD, 0));
            world.addAndMigrateNode(new BlockWireEndpoint(LOAD, 1));
            world.addAndMigrateNode(new BlockWireEndpoint(CEE_LOAD, 0));
            world.addAndMigrateNode(new BlockWireEndpoint(CEE_LOAD, 1));
        }).thenWaitUntil(() -> helper.assertTrue(level.areEntitiesLoaded(chunk.toLong()),
                "Waiting for cold replacement wire readiness"))
          .thenIdle(2).thenExecute(() -> {
            WorldNetworks world = GlobalElectricNetworks.getWorldNetworks(level);
            // Each old native wire must be missing from the network and recorded in RemovedWires,
            // so it was retired and not reattached to the new block.
            for (UUID id : oldIds) {
                helper.assertTrue(world.getPart(new WorldNetworks.SimpleId(id)) == null,
                        "Old API wire migrated into cold native replacement: " + id);
                helper.assertTrue(RemovedWires.get(level).contains(id),
                        "Cold late wire entity lacks a removal tombstone: " + id);
            }
            helper.assertTrue(ApiCeeWireIdentities.get(level).idsAt(CEE_LOAD).stream()
                            .noneMatch(oldCeeIds::contains),
                    "Old CEE wire UUID survived the cold native replacement");
            ((ResistorBlockEntity) level.getBlockEntity(LOAD)).setValue(100.0);
            ((ResistorBlockEntity) level.getBlockEntity(CEE_LOAD)).setValue(100.0);
            WiringGameTests.connect(helper, SOURCE, 0, LOAD, 0, true);
            WiringGameTests.connect(helper, SOURCE, 1, LOAD, 1, true);
            WiringGameTests.connect(helper, SOURCE, 0, CEE_LOAD, 0, false);
            WiringGameTests.connect(helper, SOURCE, 1, CEE_LOAD, 1, false);
        }).thenIdle(8).thenExecute(() -> {
            VoltageMeasurement reading =
                    ElectricalMeasurements.readVoltageBetween(level, LOAD, 0, LOAD, 1);
            helper.assertTrue(reading.status() == MeasurementStatus.VALID,
                    "Cold native replacement failed to recover: " + reading.detail());
            double voltage = reading.voltage().orElseThrow().lastVoltageVolts();
            // Requires the reading to be within 0.03 of 20 V.
            helper.assertTrue(Math.abs(voltage - 20.0) < 0.03,
                    "Cold native replacement after fresh wiring: " + voltage);
            Set<UUID> newIds = wireIds(helper, LOAD);
            // Two new UUIDs, none shared with the saved ones, show that the cleanup kept the new
            // wires and that no old identity was reused.
            helper.assertTrue(newIds.size() == 2 && newIds.stream().noneMatch(oldIds::contains),
                    "Cold cleanup removed replacement wires or reused old identities");
            // The native resistor must still report NOT_READY through the API even though it is
            // powered, so it has not taken over API ownership.
            helper.assertTrue(ElectricalMeasurements.read(level, LOAD).status()
                    == MeasurementStatus.NOT_READY, "Native replacement acquired API circuit ownership");
            VoltageMeasurement ceeReading =
                    ElectricalMeasurements.readVoltageBetween(level, CEE_LOAD, 0, CEE_LOAD, 1);
            helper.assertTrue(ceeReading.status() == MeasurementStatus.VALID,
                    "Cold native CEE-wired replacement failed to recover: " + ceeReading.detail());
            double ceeVoltage = ceeReading.voltage().orElseThrow().lastVoltageVolts();
            helper.assertTrue(Math.abs(ceeVoltage - 20.0) < 0.03,
                    "Cold native replacement after fresh CEE wiring: " + ceeVoltage);
            Set<UUID> newCeeIds = ApiCeeWireIdentities.get(level).idsAt(CEE_LOAD);
            helper.assertTrue(newCeeIds.size() == 2 && newCeeIds.stream().noneMatch(oldCeeIds::contains),
                    "Cold cleanup removed new CEE wires or reused old identities");
            helper.assertTrue(ElectricalMeasurements.read(level, CEE_LOAD).status()
                    == MeasurementStatus.NOT_READY, "CEE-wired native replacement acquired API circuit ownership");
            ExtensionApiLifecycleGameTests.assertSelectedApiReplacementRejectsSecondClick(
                    helper, SOURCE, LOAD);
            WorldWidePowerGrid.LOGGER.info(
                    "API_COLD_REPLACEMENT: diskStateVerified=true, delayedEntities=true, "
                    + "oldWiresRetired=true, newWiresPowered=true, oldCeeWiresRetired=true, "
                    + "newCeeWiresPowered=true, nativePG=true, nativeCEE=true, ownershipVersion={}",
                    loadedFormat);
            // Rearms the world for the next cold run by putting back the example source and
            // capacitors, then repeating the SETUP wiring and charge below.
            for (BlockPos position : new BlockPos[]{SOURCE, LOAD, CEE_LOAD}) {
                level.setBlockAndUpdate(position, Blocks.AIR.defaultBlockState());
            }
            example(helper, SOURCE, "source");
            example(helper, LOAD, "capacitor");
            example(helper, CEE_LOAD, "capacitor");
        }).thenWaitUntil(() -> helper.assertTrue(
                ApiTerminals.canWire(level, SOURCE) && ApiTerminals.canWire(level, LOAD)
                && ApiTerminals.canWire(level, CEE_LOAD),
                "Waiting for next-cold-run replacement retirement and native entity readiness"))
          .thenExecute(() -> {
            WiringGameTests.connect(helper, SOURCE, 0, LOAD, 0, true);
            WiringGameTests.connect(helper, SOURCE, 1, LOAD, 1, true);
            WiringGameTests.connect(helper, SOURCE, 0, CEE_LOAD, 0, false);
            WiringGameTests.connect(helper, SOURCE, 1, CEE_LOAD, 1, false);
          })
          .thenIdle(30).thenExecute(() -> {
            // These checks repeat SETUP's conditions and also require two CEE identities, so the
            // file written at this run's shutdown is valid for the next VERIFY.
            helper.assertTrue(saved(helper, LOAD).getDouble("StoredVoltage") > 1.0,
                    "Cold replacement failed to rearm saved storage for the next fresh JVM");
            helper.assertTrue(saved(helper, CEE_LOAD).getDouble("StoredVoltage") > 1.0,
                    "Cold replacement failed to rearm CEE-wired saved storage for the next fresh JVM");
            helper.assertTrue(wireIds(helper, LOAD).size() == 2,
                    "Cold replacement failed to rearm both saved native wires");
            helper.assertTrue(ApiCeeWireIdentities.get(level).idsAt(CEE_LOAD).size() == 2,
                    "Cold replacement failed to rearm both saved CEE wires");
            shutdownAccepted.set(true);
            level.getDataStorage().save();
            level.getChunkSource().save(true);
            DynamicGameTests.audit(helper);
          })
          .thenSucceed();
    }

    /**
     * Collects the UUIDs of native wires on terminals 0 and 1 at a position; terminals with no
     * connected wires are skipped. A wire seen on both terminals counts once, and any wire whose
     * owner id is not a SimpleId fails the test.
     */
    private static Set<UUID> wireIds(GameTestHelper helper, BlockPos pos) {
        WorldNetworks world = GlobalElectricNetworks.getWorldNetworks(helper.getLevel());
        HashSet<UUID> ids = new HashSet<>();
        for (int terminal = 0; terminal < 2; terminal++) {
            var wires = world.findConnectedWires(new BlockWireEndpoint(pos, terminal));
            if (wires == null) continue;
            for (TransmissionLinePart wire : wires) {
                helper.assertTrue(wire.persistentOwnerId instanceof WorldNetworks.SimpleId,
                        "Expected a simple native PG cord identity");
                ids.add(((WorldNetworks.SimpleId) wire.persistentOwnerId).id());
            }
        }
        return ids;
    }

    /**
     * Returns the block entity's full saved tag without its id and position metadata, failing the
     * test if no block entity exists at that position.
     */
    private static CompoundTag saved(GameTestHelper helper, BlockPos pos) {
        var entity = helper.getLevel().getBlockEntity(pos);
        helper.assertTrue(entity != null, "Saved extension block entity missing at " + pos);
        return entity.saveWithoutMetadata(helper.getLevel().registryAccess());
    }

    /**
     * Places a block from the wwpg_api_example namespace, asserting first that it is registered,
     * so a missing add-on fails with a clear message.
     */
    private static void example(GameTestHelper helper, BlockPos pos, String path) {
        var id = ResourceLocation.fromNamespaceAndPath("wwpg_api_example", path);
        helper.assertTrue(BuiltInRegistries.BLOCK.containsKey(id),
                "Independent API add-on missing: " + id);
        helper.getLevel().setBlockAndUpdate(pos, BuiltInRegistries.BLOCK.get(id).defaultBlockState());
    }
}
