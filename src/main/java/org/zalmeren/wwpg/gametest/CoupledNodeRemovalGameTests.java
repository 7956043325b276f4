/*
 * Game tests for a powergrid pentode in two settings. The first test builds a standalone
 * ElectricalNetwork from floating nodes and current-source supplies. It reduces the grid node to a
 * leaf, removes the tube and checks that the plate supply still reads 100 V, then restores the
 * grid, adds a replacement tube and checks conduction and the solver backend. The second test
 * places a board pentode in a forced, distant chunk and runs five real unload/reload cycles in one
 * GameTestSequence, comparing the serialized schematic and the persistent wire ids each time. It
 * finally writes a snapshot that a run with wwpg.test.restartPhase=VERIFY reads back and compares
 * before any solve.
 */
package org.zalmeren.wwpg.gametest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestSequence;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.bridge.SolverAudit;
import org.zalmeren.wwpg.mixin.ElectricalNetworkAccessor;
import org.patryk3211.powergrid.circuits.components.Components;
import org.patryk3211.powergrid.config.CSolver;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.CurrentSourceWire;
import org.patryk3211.powergrid.electricity.sim.node.FloatingNode;
import org.patryk3211.powergrid.electricity.sim.special.PentodeWire;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;

/**
 * Removing a powered PG pentode whose control terminal has been reduced must leave the rest of the
 * circuit valid, and a pentode circuit must survive chunk unloads and a cold restart.
 */
@GameTestHolder("wwpg_coupled")
@PrefixGameTestTemplate(false)
public final class CoupledNodeRemovalGameTests {

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void poweredPentodeRemovalWithReducedControlNodeKeepsRemainingCircuitValid(GameTestHelper h) {
        ElectricalNetwork network = new ElectricalNetwork(false);
        // The backend name comes from wwpg.test.backend and defaults to NATIVE; valueOf throws on
        // an unknown name, and the backend check near the end rebuilds the same value.
        network.switchBackend(CSolver.SolverBackend.valueOf(System.getProperty("wwpg.test.backend", "NATIVE")));
        network.warmUp(-1);

        // The finally block runs cleanup even when an assertion throws partway through.
        try {
            FloatingNode cathode = new FloatingNode();
            FloatingNode anode = new FloatingNode();
            FloatingNode grid = new FloatingNode();
            FloatingNode screen = new FloatingNode();
            network.addNodes(cathode, anode, grid, screen);
            network.addWire(new ElectricWire(0.005, cathode, null));
            // The anode and screen sit 100 V above the cathode and the grid sits at 0 V, which
            // biases the tube into conduction.
            supply(network, anode, cathode, 100);
            supply(network, grid, cathode, 0);
            supply(network, screen, cathode, 100);

            PentodeWire tube = new PentodeWire(8, 6000, 4500, 48, 12, 1.35f, 0.1f, cathode, anode, grid, screen);
            network.addWire(tube);
            // Each of the 80 rounds prepares a 16-step batch and then ticks it, 1280 ticks in all,
            // so the tube can settle before its current is read.
            for (int i = 0; i < 80; i++) {
                network.prepare(16);
                for (int j = 0; j < 16; j++) network.singleTick();
            }
            // The threshold is 1 mA.
            h.assertTrue(tube.current() > 1.0E-3,
                    "Removal control must begin with a conducting native pentode");

            // Reduces the grid leaf only. Plate draw must survive through its native PG stamp.
            network.makeLeaf(grid, cathode);
            // Prepare runs before the check so that it sees the rebuilt matrix: an index of -1
            // shows the grid left the matrix, and a clean network shows prepare consumed the
            // reduction.
            network.prepare(16);
            h.assertTrue(network.isLeaf(grid) && grid.getIndex() == -1 && !network.isDirty()
                            && cathode.getIndex() >= 0 && anode.getIndex() >= 0,
                    "The control terminal must be reduced while both plate stamp terminals remain in the matrix");
            // The tube is removed while its control node is still a leaf, which is the case under
            // test.
            tube.remove();
            h.assertTrue(tube.getNetwork() == null,
                    "Native compound removal retained the parent network");
            // A shorter settle of 4 rounds, or 64 ticks, is enough because only the supplies
            // remain.
            for (int i = 0; i < 4; i++) {
                network.prepare(16);
                for (int j = 0; j < 16; j++) network.singleTick();
            }
            // With the tube gone, only the 100 V supply sets the anode-to-cathode voltage, which
            // must hold within 0.1 V.
            BoardComponentGameTests.near(h, anode.getVoltage() - cathode.getVoltage(), 100, 0.1,
                    "Remaining supply after reduced-grid pentode removal");

            // The grid goes back into the matrix before the replacement is added, and the later
            // check confirms it is no longer a leaf.
            network.removeLeaf(grid);
            PentodeWire replacement = new PentodeWire(8, 6000, 4500, 48, 12, 1.35f, 0.1f,
                    cathode, anode, grid, screen);
            network.addWire(replacement);
            for (int i = 0; i < 80; i++) {
                network.prepare(16);
                for (int j = 0; j < 16; j++) network.singleTick();
            }
            h.assertTrue(replacement.current() > 1.0E-3 && !network.isLeaf(grid),
                    "Restoring a native control terminal failed to restore tube conduction");
            h.assertTrue(((ElectricalNetworkAccessor) network).wwpg$solver().type()
                            == CSolver.SolverBackend.valueOf(System.getProperty("wwpg.test.backend", "NATIVE")),
                    "Native tube regression ran a different backend");
            WorldWidePowerGrid.LOGGER.info(
                    "COUPLED_NODE_REMOVAL_PASSED: backend={}, reducedControl=true, replacementCurrent={}",
                    System.getProperty("wwpg.test.backend"), replacement.current());
        } finally {
            // cleanup releases the network on both success and failure.
            network.cleanup();
        }
        // This is checked after cleanup, so any CEE solve attempted at any point in the test fails
        // it.
        h.assertTrue(SolverAudit.ceeAttempts() == 0L, "CEE attempted a second solve");
        h.succeed();
    }

    /**
     * The injected current is scaled by the same factor of 1000 that is passed to the constructor,
     * so the pair holds the given voltage; 100 V gives setCurrent(100000), and the test later
     * reads about 100 V.
     */
    private static void supply(ElectricalNetwork network, FloatingNode positive, FloatingNode negative,
                               double volts) {
        CurrentSourceWire source = new CurrentSourceWire(positive, negative, 1000);
        source.setCurrent(volts * 1000);
        network.addWire(source);
    }

    @GameTest(template = "empty", timeoutTicks = 3000)
    public static void mixedPentodeAssemblySurvivesFiveActualChunkCyclesAndColdRestart(GameTestHelper h)
            throws IOException {
        ServerLevel level = h.getLevel();
        // The distant coordinates fall in chunk (7500, 3750), away from the test structure, so
        // only this test loads or unloads it.
        BlockPos origin = new BlockPos(120000, 62, 60000);
        ChunkPos center = new ChunkPos(origin);
        // The relative path resolves against the server's working directory and is shared between
        // the SETUP run and the later VERIFY run.
        Path snapshot = Path.of("pentode-before-restart.nbt");
        // Any value other than VERIFY, including an absent property, means SETUP.
        boolean restore = System.getProperty("wwpg.test.restartPhase", "SETUP").equals("VERIFY");
        // The 3x3 chunk area must be forced before the fixture is built on it.
        force(h, center, true);

        // The one-element array lets sequence lambdas replace the fixture after each reload.
        BoardFixture[] fixture = {
                new BoardFixture(h, Components.PENTODE.get(), p -> {}, origin, restore)
        };
        // In VERIFY the snapshot is compared before any sequence step runs, so no solve can have
        // touched the board yet.
        CompoundTag schematic = restore ? NbtIo.readCompressed(snapshot, NbtAccounter.unlimitedHeap()) : null;
        if (restore) {
            h.assertTrue(schematic.equals(fixture[0].board.getSchematic().serializeNbt(level.registryAccess())),
                    "Cold restart changed native pentode identities, settings or traces before first solve");
        }
        AtomicInteger unloads = new AtomicInteger();
        // Only unloads of the center chunk in this level are counted.
        Consumer<ChunkEvent.Unload> listener = e -> {
            if (e.getLevel() == level && e.getChunk().getPos().equals(center)) unloads.incrementAndGet();
        };
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Unload.class, listener);
        // Releases the listener and the forced chunks at the last step, or at once if a step fails first.
        TestCleanup cleanup = TestCleanup.register(h, () -> {
            NeoForge.EVENT_BUS.unregister(listener);
            force(h, center, false);
        });
        // The ids are filled once after the first conduction and serve as the reference for every
        // cycle.
        Set<WorldNetworks.PartId> ids = new HashSet<>();

        GameTestSequence sequence = h.startSequence()
                .thenWaitUntil(() -> h.assertTrue(level.areEntitiesLoaded(center.toLong()),
                        "Waiting for pentode wire entities"))
                .thenExecute(() -> {
                    // In VERIFY the board comes from saved state, so wiring it again would
                    // duplicate the setup.
                    if (restore) return;
                    BoardFixture f = fixture[0];
                    f.connect();
                    ShowroomTools.scroll(h, f.supply(2), 100000);
                    f.resistance(2, 10000);
                    ShowroomTools.scroll(h, f.supply(3), 6000);
                    f.resistance(3, 0.01);
                    f.resistance(4, 0.01);
                    ShowroomTools.scroll(h, f.supply(5), 100000);
                    f.resistance(5, 1000);
                })
                .thenIdle(70)
                .thenWaitUntil(() -> h.assertTrue(fixture[0].current() > 1.0E-4,
                        "Mixed pentode must conduct before unloading"))
                .thenExecute(() -> {
                    ids.addAll(wireIds(h, fixture[0]));
                    // There are 12 ids because each of the six pads contributes two distinct
                    // wires.
                    h.assertTrue(ids.size() == 12,
                            "Expected two native PG wires for each of six pentode pads");
                });

        for (int cycle = 1; cycle <= 5; cycle++) {
            // pass is an effectively final copy for the lambdas; the unload counter is cumulative,
            // so cycle n needs at least n unloads.
            int pass = cycle;
            var before = new CompoundTag[1];
            sequence.thenExecute(() -> {
                // The schematic is captured, then the data and chunks are saved, then the forcing
                // is dropped so the chunk becomes eligible to unload.
                before[0] = fixture[0].board.getSchematic().serializeNbt(level.registryAccess());
                level.getDataStorage().save();
                level.getChunkSource().save(true);
                force(h, center, false);
            })
                    .thenIdle(330)
                    .thenWaitUntil(() -> {
                        // Run the real ticket and unload machinery.
                        level.getChunkSource().tick(() -> true, true);
                        // getChunkNow does not load chunks, so it can confirm the unload without
                        // undoing it.
                        h.assertTrue(level.getChunkSource().getChunkNow(center.x, center.z) == null
                                        && unloads.get() >= pass,
                                "Waiting for actual nonlinear assembly unload " + pass);
                    })
                    .thenExecute(() -> {
                        // Entity loading is held before the chunks are forced back, and the check
                        // 20 ticks later asserts that the wires are still absent, so each cycle
                        // solves through a delayed wire load.
                        DelayedEntityLoads.hold(level, center, 60);
                        force(h, center, true);
                        // A new fixture with restore set binds to the reloaded board instead of
                        // building a new one.
                        fixture[0] = new BoardFixture(h, Components.PENTODE.get(), p -> {}, origin, true);
                        h.assertTrue(before[0].equals(fixture[0].board.getSchematic().serializeNbt(level.registryAccess())),
                                "Actual nonlinear unload changed native identities or design before resumed solving");
                    })
                    .thenIdle(20)
                    .thenExecute(() -> h.assertTrue(!level.areEntitiesLoaded(center.toLong()),
                            "Nonlinear cycle did not exercise delayed wire loading"))
                    .thenWaitUntil(() -> h.assertTrue(level.areEntitiesLoaded(center.toLong()),
                            "Waiting for restored pentode wires"))
                    .thenIdle(70)
                    .thenWaitUntil(() -> h.assertTrue(fixture[0].current() > 1.0E-4,
                            "Actual nonlinear unload failed to restore mixed tube conduction"))
                    .thenExecute(() -> {
                        // Set equality catches both changed ids and extra ids from duplicated
                        // wires.
                        h.assertTrue(ids.equals(wireIds(h, fixture[0])),
                                "Nonlinear assembly reload changed or duplicated PG wire identities");
                        WorldWidePowerGrid.LOGGER.info(
                                "PENTODE_ACTUAL_CYCLE: backend={}, cycle={}, unloads={}, current={}",
                                System.getProperty("wwpg.test.backend"), pass, unloads.get(),
                                fixture[0].current());
                    });
        }

        sequence.thenExecute(() -> {
                    try {
                        // The snapshot is written after the last cycle for the VERIFY run; the
                        // IOException is wrapped because the sequence lambda cannot throw checked
                        // exceptions.
                        NbtIo.writeCompressed(fixture[0].board.getSchematic().serializeNbt(level.registryAccess()),
                                snapshot);
                    } catch (IOException error) {
                        throw new IllegalStateException(error);
                    }
                    // Listener and chunk release happen before the audit so that it sees the final
                    // state.
                    cleanup.run();
                    DynamicGameTests.audit(h);
                })
                .thenSucceed();
    }

    /**
     * The loop covers the 3x3 chunks around the center; when forcing on, getChunk also loads each
     * chunk at once.
     */
    private static void force(GameTestHelper h, ChunkPos center, boolean value) {
        for (int x = center.x - 1; x <= center.x + 1; x++) {
            for (int z = center.z - 1; z <= center.z + 1; z++) {
                h.getLevel().setChunkForced(x, z, value);
                if (value) h.getLevel().getChunk(x, z);
            }
        }
    }

    /**
     * For each pad, the ids are gathered from wires at the board port and at terminal 1 of the
     * pad's supply; a null list is skipped, and the set merges a wire seen from both ends.
     */
    private static Set<WorldNetworks.PartId> wireIds(GameTestHelper h, BoardFixture f) {
        var ids = new HashSet<WorldNetworks.PartId>();
        WorldNetworks world = GlobalElectricNetworks.getWorldNetworks(h.getLevel());
        for (int pad : f.pads()) {
            List<TransmissionLinePart> parts = world.findConnectedWires(
                    new BlockWireEndpoint(f.boardPosition, f.port(pad)));
            if (parts != null) for (TransmissionLinePart p : parts) ids.add(p.persistentOwnerId);
            List<TransmissionLinePart> feed = world.findConnectedWires(
                    new BlockWireEndpoint(f.supply(pad), 1));
            if (feed != null) for (TransmissionLinePart p : feed) ids.add(p.persistentOwnerId);
        }
        return ids;
    }
}
