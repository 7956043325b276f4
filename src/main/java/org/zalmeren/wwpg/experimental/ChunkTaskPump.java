/*
 * After a server wait, drains queued server tasks through server::pollTask inside a
 * BoundedTaskWindow of BUDGET_MILLIS, yielding on empty polls. It does this only while some level
 * has pending wire trees or some player's tracked chunk is not ready to send. That loading probe
 * runs at most once every 10 server ticks, and its result is reused in between. Counters and
 * maxima build up across windows until report logs them once; after that afterWait does nothing.
 */
package org.zalmeren.wwpg.experimental;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.zalmeren.wwpg.WorldWidePowerGrid;

/** Runs queued server tasks in a bounded window after waits while chunks or wire trees are still loading. */
public final class ChunkTaskPump {
    /**
     * Read from a system property with a default of 2; 0 turns off both the pump and its report,
     * and the static check below rejects values outside 0 to 20 when the class loads.
     */
    public static final int BUDGET_MILLIS = Integer.getInteger("wwpg.experimental.chunkTaskBudgetMillis", 2);
    private static final int MAX_TASKS = 512;

    static { if (BUDGET_MILLIS < 0 || BUDGET_MILLIS > 20) throw new IllegalArgumentException("Chunk task budget must be between 0 and 20 ms"); }
    private final BoundedTaskWindow window = new BoundedTaskWindow(System::nanoTime);
    /**
     * MIN_VALUE marks that no probe has run yet, so the first afterWait always probes.
     */
    private int lastProbeTick = Integer.MIN_VALUE;
    private boolean loading, reported;
    private long windows, completed, emptyPolls, maxWindowNanos, maxPollNanos, probes, maxProbeNanos;
    private int maxCompleted;

    /**
     * Lets a task running inside the window stop early; false when disabled or when no window is
     * open on the calling thread.
     */
    public boolean allowsTime() { return BUDGET_MILLIS > 0 && window.allowsTime(); }

    public void afterWait(MinecraftServer server) {
        if (BUDGET_MILLIS == 0 || reported || !server.isSameThread() || server.isStopped()) return;
        int tick = server.getTickCount();
        // A probe at tick 100 is reused until tick 110, when the next probe runs.
        if (lastProbeTick == Integer.MIN_VALUE || tick - lastProbeTick >= 10) {
            long start = System.nanoTime();
            loading = needsLoading(server);
            lastProbeTick = tick;
            probes++;
            maxProbeNanos = Math.max(maxProbeNanos, System.nanoTime() - start);
        }
        if (!loading) return;
        // The budget is converted to nanoseconds, so 2 ms becomes 2,000,000 ns; Thread.yield on an
        // empty poll gives up the CPU instead of spinning.
        BoundedTaskWindow.Slice slice = window.run(BUDGET_MILLIS * 1_000_000L, MAX_TASKS, server::pollTask, Thread::yield);
        // A zero elapsed time is the EMPTY slice returned when a window is already open or the
        // budget is not positive, so it is not counted as a window.
        if (slice.elapsedNanos() == 0L) return;
        windows++;
        completed += slice.completed();
        emptyPolls += slice.emptyPolls();
        maxCompleted = Math.max(maxCompleted, slice.completed());
        maxWindowNanos = Math.max(maxWindowNanos, slice.elapsedNanos());
        maxPollNanos = Math.max(maxPollNanos, slice.longestPollNanos());
    }

    /** True while wire trees are pending or a tracked chunk is not yet ready to send. */
    private static boolean needsLoading(MinecraftServer server) {
        // A pending wire tree in any level settles the answer before any chunk is scanned.
        for (ServerLevel level : server.getAllLevels()) if (WireTreeBatch.pending(level) > 0) return true;
        if (server.getPlayerList() == null) return false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ChunkMap map = player.serverLevel().getChunkSource().chunkMap;
            // A one-element array lets the lambda set the flag; forEach cannot break, so later
            // positions return at once after a miss.
            boolean[] missing = {false};
            player.getChunkTrackingView().forEach(pos -> {
                if (missing[0]) return;
                ChunkHolder holder = map.getVisibleChunkIfPresent(pos.toLong());
                // A chunk counts as missing when its holder is absent or it has no chunk to send
                // yet.
                if (holder == null || holder.getChunkToSend() == null) missing[0] = true;
            });
            if (missing[0]) return true;
        }
        return false;
    }

    public void report() {
        if (BUDGET_MILLIS == 0 || reported) return;
        reported = true;
        WorldWidePowerGrid.LOGGER.info(
                "WWPG experimental chunk-task window: budgetMillis={}, maxTasks={}, windows={}, completed={}, emptyPolls={}, maxCompleted={}, maxWindowNanos={}, maxPollNanos={}, probes={}, maxProbeNanos={}",
                BUDGET_MILLIS, MAX_TASKS, windows, completed, emptyPolls, maxCompleted, maxWindowNanos, maxPollNanos,
                probes, maxProbeNanos);
    }
}
