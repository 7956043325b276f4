/*
 * Builds a long zigzag chain of resistors between x = 14 and x = 34, plus a load hanging from the
 * source on two wires, and lets it run. It then unloads and reloads the chunks at x = 1 that the
 * wires hang in. It checks that every wire read back is counted by WireTreeBatch, and that the
 * load reads 0 while trees are pending and its old current afterwards. It also checks that queued
 * server tasks run only in one bounded window during loading, and that the window's settings are
 * printed to standard error when the server stops.
 */
package org.zalmeren.wwpg.restoration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.devices.ResistorBlockEntity;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.WireEntity;
import org.zalmeren.wwpg.experimental.WireTreeBatch;

/**
 * Job W4: PG wires read back with their chunk join their parts in batches (WireTreeBatch, PgWireTreeBatchMixin),
 * their network is held until every one has joined, and meanwhile the server gives chunk tasks a bounded window
 * (ChunkTaskWindowMixin, ChunkTaskPump), which it reports at stop.
 */
class WireBatchLoadingTest {
    /** Zigzag pairs: wires from x = 14 (chunk 0) to x = 34 (chunk 2), each hanging in chunk 1, one chain deep. */
    private static final int PAIRS = 300;

    @BeforeAll
    static void load() {
        // Mods are loaded once for the class.
        ModLoader.loadMods();
    }

    @Test
    void reloadedWiresJoinInBatchesWhileHeldAndChunkTasksGetAWindow() {
        MinecraftServer server = new MinecraftServer();
        server.startServer();
        ServerLevel level = server.overworld();
        Site site = new Site(level);
        // Both stand at z = -2, in chunk row z = -1 next to the chain: x = 14 is chunk 0 and x =
        // 34 chunk 2.
        BlockPos source = new BlockPos(14, 64, -2), load = new BlockPos(34, 64, -2);
        site.place(ModdedBlocks.VOLTAGE_SOURCE, source);
        site.place(ModdedBlocks.RESISTOR, load);
        BlockPos previous = source;
        // Pair i puts resistors at x = 14 and x = 34 in row z = i. Wires run from the previous
        // link to a and from a to b, all on terminal 0, so the chain passes through every pair.
        for (int i = 0; i < PAIRS; i++) {
            BlockPos a = new BlockPos(14, 64, i), b = new BlockPos(34, 64, i);
            site.place(ModdedBlocks.RESISTOR, a);
            site.place(ModdedBlocks.RESISTOR, b);
            site.wire(previous, 0, a, 0);
            site.wire(a, 0, b, 0);
            previous = b;
        }
        // The load hangs from the source by two wires across chunk 1; the zigzag chain hangs from the source too.
        site.wire(source, 0, load, 0);
        site.wire(load, 1, source, 1);
        ResistorBlockEntity resistor = (ResistorBlockEntity) level.getBlockEntity(load);
        AtomicInteger ran = new AtomicInteger();
        AtomicBoolean hadTime = new AtomicBoolean();
        // Queued before any tick; with nothing loading, it must stay unrun.
        server.execute(ran::incrementAndGet);
        for (int i = 0; i < 10; i++) server.tickServer();
        double current = resistor.getResistor().current();
        assertEquals(0.1, current, 0.001);
        // Nothing loads, so the queued task waits: the ticks leave no time, and the pump opens no window.
        assertEquals(0, ran.get());
        // haveTime is false here too, so the later true can only come from the window.
        assertFalse(server.haveTime());

        // 300 >> 4 is 18, so the loop covers chunks z = 0 to 18, which hold rows 0 to 299, plus z
        // = -1 for the source and the load.
        int chunks = (PAIRS >> 4) + 1;
        for (int z = -1; z < chunks; z++) level.getChunkSource().unload(1, z);
        // A baseline, so that only the attachments from this reload are counted.
        long attached = WireTreeBatch.attached();
        for (int z = -1; z < chunks; z++) level.getChunk(1, z);
        int reloaded = wiresIn(level, 1);
        // For 300 pairs, 2 * PAIRS + 1 is 601 wires in column x = 1.
        assertEquals(2 * PAIRS + 1, reloaded);
        assertEquals(reloaded, WireTreeBatch.attached() - attached, "every reloaded wire is batched");
        // Each task records whether the server had time while it ran; compareAndSet keeps the
        // first true.
        for (int i = 0; i < 600; i++) server.execute(() -> {
            ran.incrementAndGet();
            hadTime.compareAndSet(false, server.haveTime());
        });

        server.tickServer();
        // The pending wire trees count as loading: one window of at most 512 tasks, in which the server has time.
        assertTrue(ran.get() > 0 && ran.get() <= 512, "tasks run in the window: " + ran.get());
        assertTrue(hadTime.get());
        int held = 1;
        // held starts at 1 for the tick already run. The loop stops at 500 ticks if trees stay
        // pending.
        for (; WireTreeBatch.pending(level) > 0 && held < 500; held++) {
            assertEquals(0, resistor.getResistor().current(), "held while wires are still joining");
            server.tickServer();
        }
        // Above 2 means the pending count was still positive after at least one tick of the loop,
        // so the joining spread over several ticks.
        assertTrue(held > 2, "joining takes several bounded flushes");
        for (int i = 0; i < 5; i++) server.tickServer();
        // Five more ticks after the last tree joins, and the load must match its old current to
        // 1e-9.
        assertEquals(current, resistor.getResistor().current(), 1e-9);
        // Each reloaded wire must own its part, and the part must have a line.
        for (Entity entity : level.getAllEntities())
            if (entity instanceof WireEntity wire)
                assertTrue(((TransmissionLinePart) wire.getWire()).owner == wire && ((TransmissionLinePart) wire.getWire()).getLine() != null);

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured during the stop, because the window's report is printed
        // there.
        System.setErr(new PrintStream(log, true));
        try {
            server.stopServer();
        } finally {
            // Restored in finally, so later output goes to the real stream even if stopping
            // throws.
            System.setErr(err);
        }
        // The report must carry a budget of 2 ms and at most 512 tasks; the whole log is the
        // failure message.
        assertTrue(log.toString().contains("WWPG experimental chunk-task window: budgetMillis=2, maxTasks=512, windows="), log.toString());
    }

    /**
     * Counts wire entities by the x of the chunk they are in.
     */
    private static int wiresIn(ServerLevel level, int chunkX) {
        int count = 0;
        for (Entity entity : level.getAllEntities())
            if (entity instanceof WireEntity && entity.chunkPosition().x == chunkX) count++;
        return count;
    }
}
