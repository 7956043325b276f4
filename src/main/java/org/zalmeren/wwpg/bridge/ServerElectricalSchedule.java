/*
 * Drives one electrical frame per server tick across all levels at once. Each tick first commits
 * every level's previous results to CEE and the API. It then builds a Solve per normally running
 * level, prepares them together under the preparing flag, advances every level substep by substep,
 * and finishes each level. Results produced in one tick therefore reach CEE only at the start of
 * the next. A failure before the substeps aborts every level; later failures abort only their own
 * level, and a network that throws is dropped for the rest of the frame.
 */
package org.zalmeren.wwpg.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.api.TickContext;
import org.zalmeren.wwpg.experimental.ScopedRestoration;
import org.zalmeren.wwpg.experimental.WireTreeBatch;
import org.zalmeren.wwpg.extension.ApiCircuits;
import org.zalmeren.wwpg.extension.NativeApiReadings;
import org.zalmeren.wwpg.mixin.ElectricalNetworkAccessor;
import org.zalmeren.wwpg.mixin.PgSolverStateAccessor;
import org.zalmeren.wwpg.mixin.WorldNetworksAccessor;
import org.patryk3211.powergrid.collections.ModdedConfigs;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;

/**
 * The per-server-tick electrical driver. It replaces both mods' own solve loops: every PG network
 * of every level, with the CEE circuits the bridge builds into them and the extension devices, is
 * solved here once per server tick in multiTicks substeps.
 *
 * <p>Order: commit the previous frame (also while frozen); then, for levels that run normally,
 * flush wire trees, open restoration, prepare (bridge, API, island discovery, restoration
 * decisions, readings), run the substeps, and finish or abort.
 */
public final class ServerElectricalSchedule {
    /**
     * Set only inside prepare and reset in its finally block, so it never stays true after a
     * failed preparation.
     */
    private static boolean preparing;
    /** Levels whose last frame waits for its commit. */
    private static final Set<ServerLevel> UNCOMMITTED = Collections.newSetFromMap(new IdentityHashMap<>());

    private ServerElectricalSchedule() {
    }

    /**
     * True only while frames are being prepared. Networks paused by restoration still read real
     * values then, so providers and the bridge see the state they resume from.
     */
    public static boolean preparing() {
        return preparing;
    }

    /** Runs one electrical frame. Called once per server tick, after the levels have ticked. */
    public static void tick(MinecraftServer server) {
        List<ServerLevel> levels = new ArrayList<>();
        server.getAllLevels().forEach(levels::add);
        // Commit runs before anything is prepared, because a finished frame replaces the bridge's
        // pending results and an uncommitted set would otherwise be lost.
        for (ServerLevel level : levels) commit(level);

        Map<ServerLevel, Solve> running = new LinkedHashMap<>();
        // A level whose tick rate manager does not run normally gets no Solve, so none of the
        // steps below touch it this tick.
        for (ServerLevel level : levels)
            if (level.tickRateManager().runsNormally())
                running.put(level, new Solve(level, GlobalElectricNetworks.getWorldNetworks(level)));
        if (running.isEmpty()) return;
        List<WorldNetworks> worlds = running.values().stream().map(solve -> solve.world).toList();
        // A configured value of 0 or below still gives one substep.
        int substeps = Math.max(1, ModdedConfigs.server().electricity.solver.multiTicks.get());

        try {
            running.values().forEach(solve -> WireTreeBatch.flush(solve.level));
            running.values().forEach(solve -> RestorationCoordinator.begin(solve.level));
            RestorationCoordinator.joinCoupledWindows(worlds);
            prepare(running.values(), worlds, substeps);
        } catch (RuntimeException | LinkageError failure) {
            running.values().forEach(solve -> abort(solve, failure));
            return;
        }
        // Substeps are the outer loop: every level takes step 0 before any level takes step 1.
        for (int step = 0; step < substeps; step++)
            for (Solve solve : running.values()) substep(solve, step);
        // Aborted levels skip finishing, and a failure here aborts only the level that threw.
        for (Solve solve : running.values()) {
            if (solve.aborted) continue;
            try {
                solve.api.finish();
                NativeApiReadings.finish(solve.level);
                solve.bridge.finish();
            } catch (RuntimeException | LinkageError failure) {
                abort(solve, failure);
            }
        }
    }

    /** Drops what the schedule keeps for an unloaded level. */
    public static void unload(ServerLevel level) {
        UNCOMMITTED.remove(level);
    }

    /** Forgets every level; for server stop. */
    public static void clear() {
        UNCOMMITTED.clear();
        preparing = false;
    }

    private static void commit(ServerLevel level) {
        // Only levels prepared in an earlier tick are in the set. The entry is removed before
        // committing, so a commit that throws is logged and not retried, and the remaining levels
        // still commit.
        if (!UNCOMMITTED.remove(level)) return;
        try {
            ApiCircuits.get(level).commit();
            Bridges.get(level).commit();
        } catch (RuntimeException | LinkageError failure) {
            WorldWidePowerGrid.LOGGER.error("WWPG electrical commit failed in " + level.dimension().location(), failure);
        }
    }

    private static void prepare(Iterable<Solve> solves, List<WorldNetworks> worlds, int substeps) {
        preparing = true;
        try {
            for (Solve solve : solves) {
                // 0.05 s is one server tick at the standard 20 ticks per second.
                solve.context = new TickContext(solve.level.getGameTime(), .05, substeps);
                // Marked before the guarded prepare, so a level whose prepare throws is still
                // committed next tick, with the results its abort publishes.
                UNCOMMITTED.add(solve.level);
                guard(solve, () -> {
                    solve.bridge.prepare(solve.context);
                    solve.api.prepare();
                });
            }
            // Topology is final for the frame once the queued islands are split. A network that
            // restoration holds keeps its place in the queue for a later tick.
            for (Solve solve : solves) {
                Set<ElectricalNetwork> queue = ((WorldNetworksAccessor) solve.world).wwpg$islandQueue();
                // The queue is copied and then cleared, so anything added back to it during this
                // loop stays there for a later tick instead of being visited again.
                List<ElectricalNetwork> queued = List.copyOf(queue);
                queue.clear();
                for (ElectricalNetwork network : queued) {
                    // A queued network that is no longer one of the world's subnetworks, because
                    // it was merged or removed since, is dropped.
                    if (!solve.world.subnetworks.contains(network)) continue;
                    if (RestorationCoordinator.defer(solve.world, network)) RestorationCoordinator.holdDiscovery(solve.world, network);
                    else ScopedRestoration.discover(solve.world, network);
                }
                RestorationCoordinator.retainDiscovery(solve.world);
            }
            for (Solve solve : solves)
                for (ElectricalNetwork network : List.copyOf(solve.world.subnetworks)) RestorationCoordinator.defer(solve.world, network);
            RestorationCoordinator.coupledClosure(worlds);
            ScopedRestoration.finishPreparation(worlds);
            RestorationCoordinator.finishPreparation(worlds);
            for (Solve solve : solves) {
                if (solve.aborted) continue;
                guard(solve, () -> {
                    // Readings ask the bridge for grounding, so they follow its topology.
                    NativeApiReadings.prepare(solve.level, solve.context);
                    solve.api.beginSolving();
                    solve.bridge.beginSolving();
                    for (ElectricalNetwork network : List.copyOf(solve.world.subnetworks)) {
                        // A network with neither nodes nor leafs is neither solved nor deferred.
                        if (network.getNodes().isEmpty() && network.getLeafs().isEmpty()) continue;
                        if (RestorationCoordinator.paused(network)) solve.paused.add(network);
                        else {
                            // beginTick receives the substep count before the network is listed
                            // for solving.
                            network.beginTick(substeps);
                            solve.networks.add(network);
                        }
                    }
                });
            }
        } finally {
            preparing = false;
        }
        for (Solve solve : solves) {
            if (solve.aborted) continue;
            // Held networks are deferred after preparing is cleared and after beginSolving, so the
            // API and the bridge already have their per-network work to mark.
            for (ElectricalNetwork network : solve.paused) {
                solve.api.defer(network);
                solve.bridge.defer(network);
            }
        }
    }

    private static void substep(Solve solve, int step) {
        if (solve.aborted) return;
        try {
            solve.api.beginSubstep();
            for (ElectricalNetwork network : solve.networks) {
                // A network that threw in an earlier substep is skipped for the rest of the frame.
                if (solve.failed.contains(network)) continue;
                try {
                    solve.api.before(network, step);
                    solve.bridge.before(network, step);
                    // Warm-up ticks are read before and after the solve; the pair decides below
                    // whether a rejected step counts as initialization.
                    int warmBefore = warmUpTicks(network);
                    // PG counts one update per frame; the solver mixin switches counting back on.
                    network.countUpdates = step == 0;
                    network.singleTick();
                    boolean accepted = network.isConverged();
                    boolean held;
                    // A converged step that only now biases a pentode is held back while the
                    // solver still warms up, so the tube starts from its working point.
                    if (accepted && PentodeInitialization.hold(network, warmBefore)) {
                        solverState(network).wwpg$setConverged(false);
                        accepted = false;
                        held = true;
                    } else {
                        if (accepted) PentodeInitialization.converged(network);
                        held = SubstepAcceptance.settling(warmBefore, warmUpTicks(network), accepted);
                    }
                    solve.api.after(network);
                    NativeApiReadings.after(solve.level, network);
                    solve.bridge.after(network, step, accepted, held);
                    // A rejected step that is not initialization fails the network's frame.
                    if (!accepted && !held && solve.invalidated.add(network)) solve.api.invalidate(network);
                } catch (RuntimeException | NativeMatrixAllocationError failure) {
                    // An allocation error is tagged with the level's dimension and handled like
                    // any per-network failure. Other LinkageErrors reach the outer catch and abort
                    // the level's whole frame.
                    if (failure instanceof NativeMatrixAllocationError allocation)
                        allocation.inDimension(solve.level.dimension().location());
                    solve.failed.add(network);
                    solve.api.solveFailure(network, failure);
                    solve.bridge.solveFailure(network, failure);
                }
            }
            // endSubstep runs even when some networks failed, since their failures were caught
            // above.
            solve.api.endSubstep();
        } catch (RuntimeException | LinkageError failure) {
            abort(solve, failure);
        }
    }

    private static int warmUpTicks(ElectricalNetwork network) {
        PgSolverStateAccessor state = solverState(network);
        // A network without solver state counts as zero warm-up ticks.
        return state == null ? 0 : state.wwpg$warmUpTicks();
    }

    private static PgSolverStateAccessor solverState(ElectricalNetwork network) {
        return (PgSolverStateAccessor) ((ElectricalNetworkAccessor) network).wwpg$solver();
    }

    private static void guard(Solve solve, Runnable work) {
        // After an abort, nothing more runs for that level.
        if (solve.aborted) return;
        try {
            work.run();
        } catch (RuntimeException | LinkageError failure) {
            abort(solve, failure);
        }
    }

    /**
     * A whole-frame abort: API results read SOLVE_FAILED, readings are withheld and CEE state is
     * rolled back and published as unavailable.
     */
    private static void abort(Solve solve, Throwable failure) {
        // A second abort does nothing, so overlapping failures are logged once.
        if (solve.aborted) return;
        solve.aborted = true;
        WorldWidePowerGrid.LOGGER.error("WWPG electrical frame aborted in " + solve.level.dimension().location(), failure);
        try {
            solve.api.abortFrame();
            NativeApiReadings.abortFrame(solve.level);
        } finally {
            // The bridge rolls back in finally, so CEE state is restored even when the API or
            // readings abort throws.
            solve.bridge.abortFrame();
        }
    }

    /** One level's part of the frame. */
    private static final class Solve {
        final ServerLevel level;
        final WorldNetworks world;
        final ApiCircuits api;
        final WorldBridge bridge;
        /**
         * Networks solved this frame; paused holds those that restoration keeps back.
         */
        final List<ElectricalNetwork> networks = new ArrayList<>();
        final List<ElectricalNetwork> paused = new ArrayList<>();
        /**
         * Networks whose solve threw, skipped from then on; invalidated holds those the API was
         * already told about. Both sets compare by identity.
         */
        final Set<ElectricalNetwork> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<ElectricalNetwork> invalidated = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Set at the start of prepare; still null if the frame aborted in the flush or restoration
         * steps before that.
         */
        TickContext context;
        boolean aborted;

        /**
         * Creating a Solve also creates the level's bridge if it had none.
         */
        Solve(ServerLevel level, WorldNetworks world) {
            this.level = level;
            this.world = world;
            this.api = ApiCircuits.get(level);
            this.bridge = Bridges.get(level);
        }
    }
}
