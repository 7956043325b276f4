/*
 * Game tests for add-on devices from the wwpg_api_example namespace, checked across three
 * lifecycles: a two-phase cold restart chosen by the wwpg.test.restartPhase system property, five
 * real chunk unload and reload cycles with delayed entity loading, and a native block replacing an
 * API device while its saved wires are still loading. Each test places example blocks on stone,
 * waits until ApiTerminals.canWire reports every endpoint ready, wires them with
 * WiringGameTests.connect, and then compares saved block-entity NBT, measurement status, node
 * counts and wire identities. Two static helpers click the real PG wire and CEE spool items
 * through fake players and assert that a refused click changes nothing.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEEItems;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestSequence;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.api.MeasurementStatus;
import org.zalmeren.wwpg.api.neoforge.ElectricalMeasurements;
import org.zalmeren.wwpg.extension.ApiCeeWireIdentities;
import org.zalmeren.wwpg.extension.ApiTerminals;
import org.zalmeren.wwpg.wiring.RemovedWires;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;

/** Cold-restart, repeated-chunk-cycle, and duplicate-wire regressions for independent add-ons. */
@GameTestHolder("wwpg_api")
@PrefixGameTestTemplate(false)
public final class ExtensionApiLifecycleGameTests {
    /**
     * The positions are fixed constants so that the VERIFY run after a restart finds the blocks
     * that the SETUP run saved. 8208 / 16 = 513, and CAP (8211) and COIL (8214) also fall in chunk
     * 513, so one forced chunk holds all three devices.
     */
    private static final BlockPos SOURCE = new BlockPos(8208, 64, 8208);
    private static final BlockPos CAP = SOURCE.east(3), COIL = SOURCE.east(6);
    /**
     * A relative path, resolved against the server's working directory. The stopping listener
     * writes it in the SETUP run and the VERIFY run reads it back.
     */
    private static final Path EXPECTED = Path.of("extension-api-before-restart.nbt");

    /**
     * 260 ticks covers the 5 idle ticks, the readiness wait and the 35 ticks of charging that the
     * sequence needs.
     */
    @GameTest(template = "empty", timeoutTicks = 260)
    public static void addonSavedStateAndBothWireSystemsSurviveColdRestart(GameTestHelper h) throws java.io.IOException {
        // All three devices share this chunk, so forcing it once keeps every block entity loaded.
        var level = h.getLevel(); var chunk = new ChunkPos(SOURCE);
        // Set only after every assertion in the last step has passed. A failed SETUP run therefore
        // writes no reference file on shutdown.
        var accepted = new AtomicBoolean();
        // Writes the accepted reference state when this server stops, for the verify phase after restart.
        java.util.function.Consumer<ServerStoppingEvent> stopping = event -> {
            // The event bus is global, so stop events from other servers are ignored, and so is
            // this server's stop before the state has been accepted.
            if (event.getServer() != level.getServer() || !accepted.get()) return;
            var expected = new CompoundTag();
            expected.put("Capacitor", saved(h, CAP)); expected.put("Inductor", saved(h, COIL));
            // Stored again at the top level so the VERIFY run can check the charge without opening
            // the Capacitor compound.
            expected.putDouble("StoredVoltage", saved(h, CAP).getDouble("StoredVoltage"));
            // A Consumer cannot throw a checked exception, so the write failure is rethrown as
            // unchecked.
            try { NbtIo.writeCompressed(expected, EXPECTED); }
            catch (java.io.IOException error) { throw new IllegalStateException(error); }
        };
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, stopping);
        // getChunkAt loads the chunk synchronously, so the block entities read at once in the
        // VERIFY branch already exist.
        level.setChunkForced(chunk.x, chunk.z, true); level.getChunkAt(SOURCE);

        // SETUP is the default when the property is absent, so a plain run always takes the setup
        // branch.
        boolean verify = System.getProperty("wwpg.test.restartPhase", "SETUP").equals("VERIFY");
        if (!verify) {
            // Each position is cleared first and given a stone floor below. This gives every run
            // the same surroundings, whatever the shared world held before.
            for (var pos : new BlockPos[] {SOURCE, CAP, COIL}) {
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
            }
            example(h, SOURCE, "source"); example(h, CAP, "capacitor"); example(h, COIL, "inductor");
        } else {
            // The unlimited accounter places no size limit on the reference file being read.
            CompoundTag stored = NbtIo.readCompressed(EXPECTED, NbtAccounter.unlimitedHeap());
            // Runs before the sequence starts ticking, so the freshly loaded devices are compared
            // before any solve can move their history.
            checkHistory(h, stored.getCompound("Capacitor"), saved(h, CAP), "Cold capacitor before first solve");
            checkHistory(h, stored.getCompound("Inductor"), saved(h, COIL), "Cold inductor before first solve");
            // A reference with a near-zero voltage would make the history comparison prove nothing
            // about restored charge.
            h.assertTrue(stored.getDouble("StoredVoltage") > 1, "Cold restart reference must contain charged storage");
        }
        // The wait holds until the terminals can take wires, the wire entities are loaded and no
        // old incarnation is still being retired.
        h.startSequence().thenIdle(5)
            .thenWaitUntil(() -> h.assertTrue(
                ApiTerminals.canWire(level, SOURCE) && ApiTerminals.canWire(level, CAP)
                    && ApiTerminals.canWire(level, COIL),
                "Waiting for cold-state API endpoints to be ticking, with wire entities loaded and no pending retirement"))
            .thenExecute(() -> {
                // In VERIFY the circuit must come only from the restored saved wires. Connecting
                // again here would hide a failed restore.
                if (verify) return;
                // The last argument is true for the capacitor pair and false for the inductor
                // pair. Later checks read PG wire identities at the capacitor and CEE identities
                // at the inductor.
                WiringGameTests.connect(h, SOURCE, 0, CAP, 0, true); WiringGameTests.connect(h, SOURCE, 1, CAP, 1, true);
                WiringGameTests.connect(h, SOURCE, 0, COIL, 0, false); WiringGameTests.connect(h, SOURCE, 1, COIL, 1, false);
            }).thenIdle(35).thenExecute(() -> {
                // After 35 ticks both devices must report VALID, in either phase.
                var cap = ElectricalMeasurements.read(level, CAP); var coil = ElectricalMeasurements.read(level, COIL);
                h.assertTrue(cap.status() == MeasurementStatus.VALID && coil.status() == MeasurementStatus.VALID,
                    "Saved API circuits did not recover valid power");
                double v = saved(h, CAP).getDouble("StoredVoltage");
                // The charge must be above 1 and no higher than 20.001, a small margin over 20.
                h.assertTrue(v > 1.0 && v <= 20.001, "Capacitor did not charge after native wire restore: " + v);
                // The coil must settle at 0.2 within 0.0003, the same target checked after every
                // chunk reload.
                near(h, saved(h, COIL).getDouble("StoredCurrent"), 0.2, 0.0003, "Saved coil restored its native mixed circuit");
                // Saved NBT and the global external node count are taken as snapshots to prove
                // that the reads below have no side effects.
                var before = saved(h, CAP); var beforeNodes = GlobalElectricNetworks.getWorldNetworks(level).globalExternalNodes.size();
                for (int i = 0; i < 20; i++) {
                    // Twenty rounds of each read kind, including a pair-voltage read and a
                    // terminal index of 4095, none of which may advance or create state.
                    ElectricalMeasurements.read(level, CAP); ElectricalMeasurements.readTerminal(level, CAP, 0);
                    ElectricalMeasurements.readVoltageBetween(level, CAP, 0, CAP, 1); ElectricalMeasurements.readTerminal(level, CAP, 4095);
                }
                h.assertTrue(before.equals(saved(h, CAP)), "Read-only queries advanced or changed saved add-on state");
                h.assertTrue(beforeNodes == GlobalElectricNetworks.getWorldNetworks(level).globalExternalNodes.size(),
                    "Read-only queries created electrical nodes");
                // Saving the data storage and flushing the chunks writes this exact accepted state
                // to disk. The stopping listener then records the reference from it.
                accepted.set(true); level.getDataStorage().save(); level.getChunkSource().save(true);
                DynamicGameTests.audit(h);
            }).thenSucceed();
    }

    /**
     * Collects the persistent owner ids of the PG wires on ports 0 and 1 of the source as strings.
     * The set counts a wire reached from both ports only once, so the result can be compared
     * across reloads.
     */
    private static Set<String> wireIds(GameTestHelper h, BlockPos source) {
        var world = GlobalElectricNetworks.getWorldNetworks(h.getLevel()); var ids = new HashSet<String>();
        for (int port = 0; port < 2; port++) for (var part : world.findConnectedWires(new BlockWireEndpoint(source, port)))
            ids.add(part.persistentOwnerId.toString());
        return ids;
    }

    /**
     * 3000 ticks allow five cycles of at least 330 idle ticks plus the unload and entity waits.
     */
    @GameTest(template = "empty", timeoutTicks = 3_000)
    public static void addonStateAndSavedWiresSurviveFiveActualDelayedChunkCycles(GameTestHelper h) {
        // 10240 / 16 = 640, and the capacitor (10243) and inductor (10246) stay in chunk 640.
        ServerLevel level = h.getLevel(); BlockPos source = new BlockPos(10_240, 64, 10_240);
        BlockPos cap = source.east(3), coil = source.east(6); ChunkPos chunk = new ChunkPos(source);
        // Slot 0 holds the capacitor NBT and slot 1 the inductor NBT. The pre-unload step writes
        // both, and the unload listener overwrites them with the state at the actual unload.
        var unloads = new AtomicInteger(); var expected = new CompoundTag[2];
        java.util.function.Consumer<ChunkEvent.Unload> listener = event -> {
            // The listener counts only unloads of this test's chunk in this level. Snapshots are
            // taken from the chunk's own block-entity map because the level may no longer return
            // them.
            if (event.getLevel() == level && event.getChunk().getPos().equals(chunk)) {
            LevelChunk loaded = (LevelChunk) event.getChunk();
            expected[0] = loaded.getBlockEntities().get(cap).saveWithoutMetadata(level.registryAccess());
            expected[1] = loaded.getBlockEntities().get(coil).saveWithoutMetadata(level.registryAccess());
            unloads.incrementAndGet();
        }};
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Unload.class, listener);
        // Releases the listener and the forced chunk at the last step, or at once if a step fails first.
        var cleanup = TestCleanup.register(h, () -> {
            NeoForge.EVENT_BUS.unregister(listener); level.setChunkForced(chunk.x, chunk.z, false);
        });
        // In the VERIFY phase the chunk still holds the devices saved by the earlier run, and they
        // are replaced below.
        boolean coldVerify = System.getProperty("wwpg.test.restartPhase", "SETUP").equals("VERIFY");
        // Read before the blocks are replaced, so these sets hold the ids that the old incarnation
        // saved.
        Set<WorldNetworks.PartId> oldIds = ApiTerminals.savedPgWireIdentities(level, cap);
        Set<UUID> oldCeeIds = ApiCeeWireIdentities.get(level).idsAt(coil);
        if (coldVerify) {
            // No terminal holder may exist yet. This proves that the replacement below happens
            // before the old devices are ever discovered.
            h.assertTrue(ApiTerminals.existing(level, source) == null
                    && ApiTerminals.existing(level, cap) == null && ApiTerminals.existing(level, coil) == null,
                "Same-owner replacement must precede terminal discovery");
            h.assertTrue(oldIds.size() == 2 && oldCeeIds.size() == 2,
                "Cold same-owner replacement requires two saved wires from each system");
            // Entity loading for the chunk is delayed, so the replacement happens while the saved
            // wire entities are still absent.
            DelayedEntityLoads.hold(level, chunk, 100);
        }
        level.setChunkForced(chunk.x, chunk.z, true); level.getChunkAt(source);
        // In VERIFY this overwrites the saved devices, giving a same-owner replacement. In SETUP
        // it places a fresh layout.
        for (var pos : new BlockPos[] {source, cap, coil}) {
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        }
        example(h, source, "source"); example(h, cap, "capacitor"); example(h, coil, "inductor");
        // Checked at once after placement. A fresh device must not take over charge from the
        // removed one.
        h.assertTrue(saved(h, cap).getDouble("StoredVoltage") == 0.0,
            "New API capacitor inherited the removed incarnation's charge before preparation");
        var ids = new HashSet<String>();
        GameTestSequence sequence = h.startSequence().thenExecute(() -> {
            // The delayed-entity checks apply only to the cold replacement case, because SETUP
            // starts with nothing saved.
            if (!coldVerify) return;
            h.assertTrue(!level.areEntitiesLoaded(chunk.toLong()), "Same-owner replacement must exercise delayed saved entities");
            // The old wire ids must be queued as pending for the new owner until the delayed
            // entities arrive and can be retired.
            h.assertTrue(ApiTerminals.pendingPgWireIdentities(level, cap).containsAll(oldIds),
                "Same-owner physical removal lost exact old PG ownership");
            h.assertTrue(ApiTerminals.pendingCeeWireIdentities(level, coil).containsAll(oldCeeIds),
                "Same-owner physical removal lost exact old CEE ownership");
            assertLoadingWireRejection(h, source);
        }).thenWaitUntil(() -> h.assertTrue(
            ApiTerminals.canWire(level, source) && ApiTerminals.canWire(level, cap) && ApiTerminals.canWire(level, coil),
            "Waiting for actual API chunk/entity readiness and old-owner retirement"))
            .thenExecute(() -> {
                // Once ready, every old PG part must be gone and no old CEE id may remain at the
                // inductor.
                var world = GlobalElectricNetworks.getWorldNetworks(level);
                for (var id : oldIds) h.assertTrue(world.getPart(id) == null, "Same-API replacement retained an old PG wire: " + id);
                h.assertTrue(ApiCeeWireIdentities.get(level).idsAt(coil).stream().noneMatch(oldCeeIds::contains),
                    "Same-API replacement retained an old CEE wire");
                // Before any wiring the new capacitor must still be empty. Old history must not
                // reappear after retirement.
                h.assertTrue(saved(h, cap).getDouble("StoredVoltage") == 0.0,
                    "New unwired API capacitor inherited retired history");
                WiringGameTests.connect(h, source, 0, cap, 0, true); WiringGameTests.connect(h, source, 1, cap, 1, true);
                WiringGameTests.connect(h, source, 0, coil, 0, false); WiringGameTests.connect(h, source, 1, coil, 1, false);
            }).thenIdle(30).thenExecute(() -> {
                h.assertTrue(saved(h, cap).getDouble("StoredVoltage") > 1, "Chunk cycle requires charged storage");
                // The identities of the fresh wires are recorded once, and every reload must
                // reproduce exactly these two.
                ids.addAll(wireIds(h, source)); h.assertTrue(ids.size() == 2, "Expected two PG wire identities before unload");
        });
        // Five cycles are appended to the same sequence. expectedUnloads gives the lambdas a fixed
        // copy of the cycle number.
        for (int cycle = 1; cycle <= 5; cycle++) { int expectedUnloads = cycle;
            // Counts polls of this cycle's unload wait. Each cycle gets its own counter and
            // watchdog.
            var waitTicks = new AtomicInteger();
            // A parallel watchdog sequence. It fails the test after 90 unsuccessful unload polls,
            // which with the 330 idle ticks gives the 420 in its message.
            h.startSequence().thenWaitUntil(() -> h.assertTrue(waitTicks.get() >= 90, "Waiting for API unload deadline"))
                .thenFail(() -> new GameTestAssertException("API chunk failed to unload after 420 ticks: "
                    + level.getChunkSource().getChunkDebugData(chunk)));
            sequence.thenExecute(() -> {
            // This snapshot is later overwritten by the listener's state at the actual unload. The
            // snapshot covers a cycle where the listener's copy would be missing.
            expected[0] = saved(h, cap); expected[1] = saved(h, coil);
            // The state is saved first, then the chunk is released. Unforcing lets the normal
            // unload path run.
            level.getDataStorage().save(); level.getChunkSource().save(true); level.setChunkForced(chunk.x, chunk.z, false);
        }).thenIdle(330).thenWaitUntil(() -> {
            // The chunk source is ticked with a time budget that never runs out, so queued unloads
            // are processed on each poll.
            level.getChunkSource().tick(() -> true, true);
            // Both conditions are needed. The chunk must be gone, and the listener must have seen
            // the unload for this cycle, so an unload from an earlier cycle cannot satisfy a later
            // one.
            boolean unloaded = level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null
                && unloads.get() >= expectedUnloads;
            int elapsed = waitTicks.incrementAndGet();
            String diagnostic = level.getChunkSource().getChunkDebugData(chunk)
                + ", ticking=" + level.getChunkSource().isPositionTicking(chunk.toLong())
                + ", entitiesLoaded=" + level.areEntitiesLoaded(chunk.toLong())
                + ", actualUnloads=" + unloads.get();
            // Logs on the first poll and every 50th after it, which keeps the output short during
            // a long wait.
            if (!unloaded && (elapsed == 1 || elapsed % 50 == 0))
                WorldWidePowerGrid.LOGGER.info("API_CHUNK_WAIT: cycle={}, waitTicks={}, {}",
                    expectedUnloads, elapsed, diagnostic);
            h.assertTrue(unloaded, "Waiting for actual API chunk unload " + expectedUnloads + ": " + diagnostic);
        }).thenExecute(() -> {
            // While the chunk is unloaded the API must report NOT_READY rather than the last
            // solved values.
            h.assertTrue(ElectricalMeasurements.read(level, cap).status() == MeasurementStatus.NOT_READY,
                "Unloaded add-on returned stale power");
            // Entity loads are held before the chunk is forced again, so the blocks return without
            // their wire entities.
            DelayedEntityLoads.hold(level, chunk, 60);
            level.setChunkForced(chunk.x, chunk.z, true); level.getChunkAt(source);
            // Checked right after the synchronous load, before any solve. The saved history must
            // match the state at unload exactly.
            checkHistory(h, expected[0], saved(h, cap), "Reloaded capacitor before first solve");
            checkHistory(h, expected[1], saved(h, coil), "Reloaded inductor before first solve");
        }).thenIdle(20).thenExecute(() -> {
            // After 20 ticks the entities must still be absent, or the cycle did not test the
            // delayed-load window.
            h.assertTrue(!level.areEntitiesLoaded(chunk.toLong()),
                "API cycle did not exercise delayed native wire entity loading");
            // With the wires missing the capacitor must not run any solve that changes its
            // history.
            checkHistory(h, expected[0], saved(h, cap), "Capacitor while wire entities unavailable");
        }).thenWaitUntil(() -> h.assertTrue(level.areEntitiesLoaded(chunk.toLong()), "Waiting for API wire readiness"))
            .thenIdle(5).thenExecute(() -> {
            h.assertTrue(ElectricalMeasurements.read(level, cap).status() == MeasurementStatus.VALID,
                "API capacitor did not resume after actual reload");
            near(h, saved(h, coil).getDouble("StoredCurrent"), 0.2, 0.0003, "Reloaded inductor");
            // The reload must reattach the same two PG wires. It must not create copies or new
            // identities.
            h.assertTrue(ids.equals(wireIds(h, source)), "API reload duplicated or changed native wire identities");
            WorldWidePowerGrid.LOGGER.info("API_CHUNK_CYCLE: cycle={}, actualUnloads={}, preSolveStateVerified=true",
                expectedUnloads, unloads.get());
        }); }
        sequence.thenExecute(() -> {
            // The listener and the forced chunk are released before the audit runs.
            cleanup.run(); DynamicGameTests.audit(h);
        }).thenSucceed();
    }

    /**
     * Asserts that the device at pos is not ready, then drives real PG wire and CEE spool clicks
     * at its terminal 0 through a creative fake player. Both clicks must fail and leave the item,
     * the inventory, the node count, the saved PG parts and the CEE ids unchanged.
     */
    static void assertLoadingWireRejection(GameTestHelper h, BlockPos pos) {
        ServerLevel level = h.getLevel();
        h.assertTrue(!ApiTerminals.canWire(level, pos), "Loading guard requires an unready API owner");
        var electric = IElectric.getAt(level, pos);
        var provider = ApiTerminals.device(level, pos);
        h.assertTrue(provider != null, "Loading guard requires a declared API device");
        // The click point comes from the terminal the add-on declares as native id 0, offset from
        // the block's corner.
        var terminal = provider.terminals().stream().filter(value -> value.nativeId() == 0).findFirst().orElseThrow();
        var point = terminal.position();
        Vec3 click = new Vec3(pos.getX() + point.x(), pos.getY() + point.y(), pos.getZ() + point.z());
        // When a native electric holder exists, its endpoint geometry must match the declared
        // terminal. When there is none, the device must be pending removal.
        if (electric != null) h.assertTrue(
            new BlockWireEndpoint(pos, 0).getExactPosition(level).equals(click),
            "Native geometry disagrees with the declared terminal position");
        else h.assertTrue(ApiTerminals.pendingRemoval(level, pos),
            "Only a pending incarnation may refuse loaded terminal discovery");
        // pick is overridden so that any raycast made by the wire items lands exactly on the
        // terminal point.
        var player = new Player(level, pos, 0.0f, new GameProfile(UUID.randomUUID(), "WWPG-loading-wire-test")) {
            public boolean isSpectator() { return false; } public boolean isCreative() { return true; }
            public HitResult pick(double distance, float partialTicks, boolean fluid) {
                return new BlockHitResult(click, Direction.UP, pos, false);
            }
        };
        var world = GlobalElectricNetworks.getWorldNetworks((LevelAccessor) level);
        // A missing network is treated as zero nodes and an empty parts list, so the checks still
        // work when no network exists yet.
        int nodes = world == null ? 0 : world.globalExternalNodes.size();
        // copy() keeps the snapshot independent of the list returned by the later save.
        var parts = world == null ? new ListTag() : world.save(new CompoundTag(), level.registryAccess())
            .getList("Parts", Tag.TAG_COMPOUND).copy();
        var cee = ApiCeeWireIdentities.get(level).idsAt(pos);
        // The PG wire is tried first and the CEE spool second. Each starts from a freshly set
        // stack.
        for (boolean pg : new boolean[] {true, false}) {
            player.setItemInHand(InteractionHand.MAIN_HAND,
                pg ? ModdedItems.WIRE.asStack(64) : CEEItems.WIRE_SPOOL.asStack());
            ItemStack stack = player.getMainHandItem(), before = stack.copy();
            var inventoryBefore = new java.util.ArrayList<ItemStack>();
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
                inventoryBefore.add(player.getInventory().getItem(slot).copy());
            var context = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(click, Direction.UP, pos, false));
            if (pg) {
                // The PG item is called through its static useOn with position and face. A refusal
                // must both stop further evaluation and be false.
                var result = org.patryk3211.powergrid.electricity.wire.WireItem.useOn(
                    player, InteractionHand.MAIN_HAND, pos, Direction.UP);
                h.assertTrue(result.interruptsFurtherEvaluation() && result.isFalse(),
                    "Unready API owner accepted the actual native PG wire interaction");
            } else h.assertTrue(stack.getItem().useOn(context) == InteractionResult.FAIL,
                "Unready API owner accepted native CEE spool");
            // before is a copy taken before the click and stack is the live held item. Any change
            // to the stack, such as use or a stored pending selection, fails this check.
            h.assertTrue(ItemStack.matches(before, stack),
                "Rejected wiring changed item or pending terminal selection");
            for (int slot = 0; slot < inventoryBefore.size(); slot++)
                h.assertTrue(ItemStack.matches(inventoryBefore.get(slot), player.getInventory().getItem(slot)),
                    "Rejected wiring changed inventory slot " + slot);
        }
        // The network is fetched again because it may have been created during the clicks.
        var after = GlobalElectricNetworks.getWorldNetworks((LevelAccessor) level);
        h.assertTrue((after == null ? 0 : after.globalExternalNodes.size()) == nodes,
            "Rejected wiring allocated electrical nodes");
        var afterParts = after == null ? new ListTag() : after.save(new CompoundTag(), level.registryAccess())
            .getList("Parts", Tag.TAG_COMPOUND);
        h.assertTrue(parts.equals(afterParts), "Rejected wiring created or changed native PG wire parts");
        h.assertTrue(cee.equals(ApiCeeWireIdentities.get(level).idsAt(pos)),
            "Rejected wiring created CEE connections");
    }

    /** Checks that a selected API source rejects second clicks on a pending target and after its own replacement. */
    static void assertSelectedApiReplacementRejectsSecondClick(GameTestHelper h, BlockPos source, BlockPos nativeTarget) {
        // Index 0 of players and hits belongs to the PG player and index 1 to the CEE player. Each
        // AtomicReference sets what that player's pick returns.
        ServerLevel level = h.getLevel();
        h.assertTrue(ApiTerminals.canWire(level, source), "Selected-endpoint test requires an initially ready API source");
        var players = new java.util.ArrayList<Player>();
        var hits = new java.util.ArrayList<AtomicReference<BlockHitResult>>();
        for (boolean pg : new boolean[] {true, false}) {
            var click = new BlockWireEndpoint(source, 0).getExactPosition(level);
            var hit = new AtomicReference<>(new BlockHitResult(click, Direction.UP, source, false));
            var player = new Player(level, source, 0.0f, new GameProfile(UUID.randomUUID(), "WWPG-selected-wire-test")) {
                // The player is not in creative mode, so any wire the item uses shows up in the
                // inventory comparison.
                public boolean isSpectator() { return false; } public boolean isCreative() { return false; }
                public HitResult pick(double distance, float partialTicks, boolean fluid) { return hit.get(); }
            };
            player.setItemInHand(InteractionHand.MAIN_HAND,
                pg ? ModdedItems.WIRE.asStack(64) : CEEItems.WIRE_SPOOL.asStack());
            var context = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(click, Direction.UP, source, false));
            // The first click must succeed, leaving each item with the ready API source selected.
            if (pg) h.assertTrue(org.patryk3211.powergrid.electricity.wire.WireItem.useOn(
                player, InteractionHand.MAIN_HAND, source, Direction.UP).isTrue(),
                "Actual first PG click did not select the ready API source");
            else h.assertTrue(player.getMainHandItem().getItem().useOn(context).consumesAction(),
                "Actual first CEE click did not select the ready API source");
            players.add(player); hits.add(hit);
        }
        // Nine blocks east of the source, where the pending-target fixture is built.
        var pendingTarget = source.east(9);
        h.assertTrue(level.getBlockState(pendingTarget).isAir(), "Selected-endpoint fixture target must begin empty");
        example(h, pendingTarget, "capacitor");
        h.assertTrue(ApiTerminals.get(level, pendingTarget) != null,
            "New target needs only declared terminal geometry");
        // Breaking and placing the capacitor again leaves a pending incarnation break and no
        // native holder, the state tested below.
        level.setBlockAndUpdate(pendingTarget, Blocks.AIR.defaultBlockState());
        example(h, pendingTarget, "capacitor");
        h.assertTrue(ApiTerminals.pendingRemoval(level, pendingTarget)
                && IElectric.getAt(level, pendingTarget) == null,
            "Pending target must reproduce native PG's missing-holder fallback");
        // The target's click point is taken from its declared terminal 0, because native geometry
        // is unavailable while it is pending.
        var targetTerminal = ApiTerminals.device(level, pendingTarget).terminals().stream()
            .filter(value -> value.nativeId() == 0).findFirst().orElseThrow();
        var targetPoint = targetTerminal.position();
        var pendingClick = new Vec3(pendingTarget.getX() + targetPoint.x(),
            pendingTarget.getY() + targetPoint.y(), pendingTarget.getZ() + targetPoint.z());
        var beforeWorld = GlobalElectricNetworks.getWorldNetworks(level);
        int beforeNodes = beforeWorld.globalExternalNodes.size();
        var beforeParts = beforeWorld.save(new CompoundTag(), level.registryAccess()).getList("Parts", Tag.TAG_COMPOUND).copy();
        var beforeCee = ApiCeeWireIdentities.get(level).idsAt(source);
        // Each player's pick is pointed at the pending target before its second click. The
        // selected source must survive the refusal.
        for (int index = 0; index < 2; index++) {
            boolean pg = index == 0; var player = players.get(index);
            ItemStack stack = player.getMainHandItem(), before = stack.copy();
            var inventoryBefore = new java.util.ArrayList<ItemStack>();
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
                inventoryBefore.add(player.getInventory().getItem(slot).copy());
            var hit = new BlockHitResult(pendingClick, Direction.UP, pendingTarget, false);
            hits.get(index).set(hit);
            if (pg) {
                var result = org.patryk3211.powergrid.electricity.wire.WireItem.useOn(
                    player, InteractionHand.MAIN_HAND, pendingTarget, Direction.UP);
                h.assertTrue(result.interruptsFurtherEvaluation() && result.isFalse(),
                    "Preselected PG wire fell back to an imaginary endpoint on a pending target");
            }
            else h.assertTrue(stack.getItem().useOn(new UseOnContext(
                player, InteractionHand.MAIN_HAND, hit)) == InteractionResult.FAIL,
                "Preselected CEE wire accepted a pending target");
            h.assertTrue(ItemStack.matches(before, stack),
                "Pending target consumed wire or changed the selected source");
            for (int slot = 0; slot < inventoryBefore.size(); slot++)
                h.assertTrue(ItemStack.matches(inventoryBefore.get(slot), player.getInventory().getItem(slot)),
                    "Pending target changed inventory slot " + slot);
        }
        // The network object from before the clicks is compared again. The node count and saved
        // parts must not have changed.
        h.assertTrue(beforeNodes == beforeWorld.globalExternalNodes.size(),
            "Pending target fallback created native nodes");
        h.assertTrue(beforeParts.equals(beforeWorld.save(new CompoundTag(), level.registryAccess()).getList("Parts", Tag.TAG_COMPOUND)),
            "Pending target fallback created or changed native PG wires");
        h.assertTrue(beforeCee.equals(ApiCeeWireIdentities.get(level).idsAt(source)),
            "Pending target fallback created CEE connections");

        // The pending target is removed so that only the source replacement affects the next step.
        level.setBlockAndUpdate(pendingTarget, Blocks.AIR.defaultBlockState());
        var state = level.getBlockState(source);
        // Replace the selected source with the same block state.
        level.setBlockAndUpdate(source, Blocks.AIR.defaultBlockState());
        // Placing the saved state again starts a new incarnation at the selected source.
        level.setBlockAndUpdate(source, state);
        h.assertTrue(ApiTerminals.pendingRemoval(level, source),
            "Same-source replacement did not retain a pending incarnation break");
        // Neither the device read nor the terminal read may return the old incarnation's values
        // while the break is pending.
        h.assertTrue(ElectricalMeasurements.read(level, source).status() == MeasurementStatus.NOT_READY,
            "Pending source replacement exposed old device results");
        var terminal = ElectricalMeasurements.readTerminal(level, source, 0);
        h.assertTrue(terminal.status() == MeasurementStatus.NOT_READY && terminal.voltage().isEmpty(),
            "Pending source replacement exposed an old terminal voltage");
        var world = GlobalElectricNetworks.getWorldNetworks(level);
        int nodes = world.globalExternalNodes.size();
        var parts = world.save(new CompoundTag(), level.registryAccess()).getList("Parts", Tag.TAG_COMPOUND).copy();
        var cee = ApiCeeWireIdentities.get(level).idsAt(source);
        for (int index = 0; index < 2; index++) {
            boolean pg = index == 0; var player = players.get(index);
            ItemStack stack = player.getMainHandItem(), before = stack.copy();
            var inventoryBefore = new java.util.ArrayList<ItemStack>();
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
                inventoryBefore.add(player.getInventory().getItem(slot).copy());
            // The second click now goes to the native target's real endpoint. It must be refused
            // because the selected source was replaced.
            var click = new BlockWireEndpoint(nativeTarget, 0).getExactPosition(level);
            hits.get(index).set(new BlockHitResult(click, Direction.UP, nativeTarget, false));
            var context = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(click, Direction.UP, nativeTarget, false));
            if (pg) {
                var result = org.patryk3211.powergrid.electricity.wire.WireItem.useOn(
                    player, InteractionHand.MAIN_HAND, nativeTarget, Direction.UP);
                h.assertTrue(result.interruptsFurtherEvaluation() && result.isFalse(),
                    "Native target accepted a replaced selected API source");
            }
            else h.assertTrue(stack.getItem().useOn(context) == InteractionResult.FAIL,
                "Native target accepted a replaced selected API source");
            // The selection must stay on the item even though the old incarnation it points at is
            // gone.
            h.assertTrue(ItemStack.matches(before, stack),
                "Rejected second click consumed wire or cleared the selected source");
            for (int slot = 0; slot < inventoryBefore.size(); slot++)
                h.assertTrue(ItemStack.matches(inventoryBefore.get(slot), player.getInventory().getItem(slot)),
                    "Rejected second click changed inventory slot " + slot);
        }
        h.assertTrue(nodes == world.globalExternalNodes.size(), "Rejected selected-source wiring created nodes");
        h.assertTrue(parts.equals(world.save(new CompoundTag(), level.registryAccess()).getList("Parts", Tag.TAG_COMPOUND)),
            "Rejected selected-source wiring created wire parts");
        h.assertTrue(cee.equals(ApiCeeWireIdentities.get(level).idsAt(source)),
            "Rejected selected-source wiring created CEE connections");
    }

    /**
     * 900 ticks cover one unload with 330 idle ticks, the delayed entity load and the rewiring.
     */
    @GameTest(template = "empty", timeoutTicks = 900)
    public static void diagnosticFreshSidecarReplacementDuringDelayedWireReloadCutsOnlySavedApiWires(GameTestHelper h) {
        // 12000 / 16 = 750, and the load at 12003 lies in the same chunk.
        ServerLevel level = h.getLevel(); BlockPos source = new BlockPos(12_000, 64, 12_000);
        BlockPos load = source.east(3); ChunkPos chunk = new ChunkPos(source);
        var unloads = new AtomicInteger();
        java.util.function.Consumer<ChunkEvent.Unload> listener = event -> {
            // Only counts unloads of this chunk. The wait below requires exactly one.
            if (event.getLevel() == level && event.getChunk().getPos().equals(chunk)) unloads.incrementAndGet();
        };
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Unload.class, listener);
        // Releases the listener and the forced chunk at the last step, or at once if a step fails first.
        var cleanup = TestCleanup.register(h, () -> {
            NeoForge.EVENT_BUS.unregister(listener); level.setChunkForced(chunk.x, chunk.z, false);
        });
        level.setChunkForced(chunk.x, chunk.z, true); level.getChunkAt(source);
        for (var pos : new BlockPos[] {source, load}) { level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState()); }
        // The load is an API capacitor, replaced later by a native resistor.
        example(h, source, "source"); example(h, load, "capacitor");
        var oldIds = new HashSet<WorldNetworks.PartId>();
        h.startSequence().thenWaitUntil(() -> h.assertTrue(
            ApiTerminals.canWire(level, source) && ApiTerminals.canWire(level, load),
            "Waiting for initial partial-replacement API endpoints at " + source + " and " + load
                + " to be ticking, with wire entities loaded and no pending retirement"))
            .thenExecute(() -> {
                WiringGameTests.connect(h, source, 0, load, 0, true);
                WiringGameTests.connect(h, source, 1, load, 1, true);
            }).thenIdle(30).thenExecute(() -> {
                h.assertTrue(saved(h, load).getDouble("StoredVoltage") > 1,
                    "Partial replacement needs real charged saved storage");
                var world = GlobalElectricNetworks.getWorldNetworks(level);
                // Keeps the PartId objects rather than strings, so they can be looked up directly
                // and checked as SimpleId later.
                for (int port = 0; port < 2; port++) for (var part :
                        world.findConnectedWires(new BlockWireEndpoint(load, port))) oldIds.add(part.persistentOwnerId);
                h.assertTrue(oldIds.size() == 2, "Partial replacement needs two saved native wires");
                // The saved state is flushed before the chunk is released, so the wires and charge
                // on disk are the ones collected above.
                level.getDataStorage().save(); level.getChunkSource().save(true); level.setChunkForced(chunk.x, chunk.z, false);
            }).thenIdle(330).thenWaitUntil(() -> {
                level.getChunkSource().tick(() -> true, true);
                h.assertTrue(level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null && unloads.get() == 1,
                    "Waiting for actual partial-replacement unload: " + level.getChunkSource().getChunkDebugData(chunk));
            }).thenExecute(() -> {
                // The cached terminal holder for the load is removed, so the reload must discover
                // the terminal geometry from scratch.
                forgetTerminalGeometry(level, load);
                // The hold is set before the chunk is forced again, which keeps the saved wire
                // entities out during the replacement.
                DelayedEntityLoads.hold(level, chunk, 100);
                level.setChunkForced(chunk.x, chunk.z, true); level.getChunkAt(source);
                h.assertTrue(!level.areEntitiesLoaded(chunk.toLong()), "Partial replacement did not delay real saved wire entities");
                h.assertTrue(saved(h, load).getDouble("StoredVoltage") > 1,
                    "Partial replacement lost storage before its first solve");
                h.assertTrue(ApiTerminals.get(level, load) != null,
                    "Fresh API terminal geometry was not discovered");
                // The returned node is discarded. The call runs while the API device still stands
                // at the load position.
                new BlockWireEndpoint(load, 0).getNode(level);
                // The API device is swapped for a native resistor while its saved wire entities
                // have still not loaded.
                level.setBlockAndUpdate(load, ModdedBlocks.CREATIVE_RESISTOR.getDefaultState());
                h.assertTrue(ElectricalMeasurements.read(level, load).status() == MeasurementStatus.NOT_READY,
                    "Native replacement inherited API results before the first solve");
            }).thenIdle(5).thenExecute(() -> {
                // Both native ports are added and migrated while the entities are still absent.
                // The late saved wires must then arrive after the native nodes exist.
                h.assertTrue(!level.areEntitiesLoaded(chunk.toLong()), "Native replacement missed the partial-load window");
                var world = GlobalElectricNetworks.getWorldNetworks(level);
                world.addAndMigrateNode(new BlockWireEndpoint(load, 0)); world.addAndMigrateNode(new BlockWireEndpoint(load, 1));
            }).thenWaitUntil(() -> h.assertTrue(level.areEntitiesLoaded(chunk.toLong()), "Waiting for partial-replacement entity readiness"))
            .thenIdle(2).thenExecute(() -> {
                var world = GlobalElectricNetworks.getWorldNetworks(level);
                for (var id : oldIds) {
                    h.assertTrue(world.getPart(id) == null, "Old saved API wire migrated into native replacement: " + id);
                    // Each old wire must be absent and listed in RemovedWires by its SimpleId.
                    // Only the saved API wires are cut, and the late entities are dropped.
                    h.assertTrue(id instanceof WorldNetworks.SimpleId simpleId
                            && RemovedWires.get(level).contains(simpleId.id()),
                        "Late saved wire entity lacks a deletion identity: " + id);
                }
                ((org.patryk3211.powergrid.electricity.resistor.ResistorBlockEntity) level.getBlockEntity(load)).setValue(100.0);
                WiringGameTests.connect(h, source, 0, load, 0, true); WiringGameTests.connect(h, source, 1, load, 1, true);
            }).thenIdle(8).thenExecute(() -> {
                var voltage = ElectricalMeasurements.readVoltageBetween(level, load, 0, load, 1);
                h.assertTrue(voltage.status() == MeasurementStatus.VALID,
                    "Fresh native replacement did not resume valid power: " + voltage.detail());
                // The load must read 20 within 0.03 volts across its two terminals.
                near(h, voltage.voltage().orElseThrow().lastVoltageVolts(), 20.0, 0.03,
                    "Native replacement after fresh wiring");
                h.assertTrue(wireIds(h, source).size() == 2,
                    "Native replacement lost fresh incoming wires");
                // A native block must have no API device model, so the device-level read stays
                // NOT_READY.
                h.assertTrue(ElectricalMeasurements.read(level, load).status() == MeasurementStatus.NOT_READY,
                    "Native replacement acquired duplicate API models");
                // Both blocks are removed before the cleanup and the audit, so no wired devices
                // remain.
                level.setBlockAndUpdate(source, Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(load, Blocks.AIR.defaultBlockState());
                cleanup.run(); DynamicGameTests.audit(h);
            }).thenSucceed();
    }

    @SuppressWarnings("unchecked")
    private static void forgetTerminalGeometry(ServerLevel level, BlockPos pos) {
        try {
            var field = ApiTerminals.class.getDeclaredField("HOLDERS");
            field.setAccessible(true);
            var worlds = (Map<ServerLevel, Map<BlockPos, ?>>) field.get(null);
            var holders = worlds.get(level);
            if (holders != null) holders.remove(pos);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot reproduce a scoped cold terminal discovery", error);
        }
    }
    /**
     * Resolves a block under the wwpg_api_example namespace and places its default state. The
     * registry check gives a clear failure when the add-on is not installed.
     */
    private static void example(GameTestHelper h, BlockPos pos, String name) {
        var id = ResourceLocation.fromNamespaceAndPath("wwpg_api_example", name);
        h.assertTrue(BuiltInRegistries.BLOCK.containsKey(id), "Independent API add-on missing: " + id);
        h.getLevel().setBlockAndUpdate(pos, BuiltInRegistries.BLOCK.get(id).defaultBlockState());
    }
    /**
     * Serializes the block entity at pos on each call, so callers get a snapshot that is not
     * affected by later ticks.
     */
    private static CompoundTag saved(GameTestHelper h, BlockPos pos) {
        var entity = h.getLevel().getBlockEntity(pos); h.assertTrue(entity != null, "Saved add-on block entity missing at " + pos);
        return entity.saveWithoutMetadata(h.getLevel().registryAccess());
    }
    /**
     * Compares four history keys as NBT tags with Objects.equals. A key missing on both sides
     * counts as equal, and a key present on only one side fails.
     */
    private static void checkHistory(GameTestHelper h, CompoundTag expected, CompoundTag actual, String message) {
        for (String key : new String[] {"StoredVoltage", "StoredCurrent", "CommitCount", "WWPGExampleStateVersion"}) {
            h.assertTrue(java.util.Objects.equals(expected.get(key), actual.get(key)),
                message + " changed " + key + ": " + expected.get(key) + " -> " + actual.get(key));
        }
    }
    /**
     * The isFinite check makes NaN or an infinite value fail, even though a NaN difference would
     * never pass the tolerance test anyway.
     */
    private static void near(GameTestHelper h, double value, double expected, double tolerance, String message) {
        h.assertTrue(Double.isFinite(value) && Math.abs(value - expected) <= tolerance,
            message + ": " + value + " expected " + expected);
    }
}
