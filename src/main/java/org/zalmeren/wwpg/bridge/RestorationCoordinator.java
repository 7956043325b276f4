/*
 * Batches electrical networks whose chunks or wire entities were just reloaded from disk, pausing
 * them for a short window so that everything attached to them is present before they run. Chunk
 * load, chunk unload and wire entity events only push chunk keys and wire endpoints onto per-world
 * concurrent queues. begin drains those queues once per world per tick into Chunk records, each
 * sharing a RestorationWindow. joinCoupledWindows, defer and finishPreparation then merge windows
 * of coupled networks, decide which networks to hold, and let unclaimed windows expire. Pauses are
 * stamped on each network with an epoch that advances once per server tick, so begin must run
 * first in a tick, before any of the calls that rely on the state it rebuilds.
 */
package org.zalmeren.wwpg.bridge;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.simulation.infrastructure.CatenaryConnectionData;
import com.george_vi.electroenergetics.simulation.infrastructure.InWorldNodeData;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.zalmeren.wwpg.experimental.ScopedRestoration;
import org.zalmeren.wwpg.experimental.WireTreeBatch;
import org.zalmeren.wwpg.mixin.ElectricalNetworkAccessor;
import org.zalmeren.wwpg.mixin.WorldNetworksAccessor;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.INode;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.sim.special.SplitTransformerControllerWire;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLine;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.BaseWireEntity;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;

public final class RestorationCoordinator {

    /**
     * Only the text "true", in any case, keeps batching on; any other value of the property turns
     * every entry point here into a no-op, except restoring, which throws.
     */
    public static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("wwpg.restorationBatch", "true"));

    /**
     * Implemented by ElectricalNetwork instances, as the casts below show; a network counts as
     * paused only while its stored epoch equals the current pauseEpoch, so advancing the epoch
     * releases every pause without visiting any network.
     */
    public interface PauseMarker {
        long wwpg$pauseEpoch();
        void wwpg$pauseEpoch(long epoch);
    }

    /**
     * The window field can be swapped for a shared merged window by defer; ready is the readiness
     * seen at the latest begin; endpoints are the block endpoints of wires loaded from disk in
     * this chunk.
     */
    private static final class Chunk {
        RestorationWindow window = new RestorationWindow();
        boolean ready;
        final Set<BlockWireEndpoint> endpoints = new HashSet<>();
    }

    private record Dependency(long chunk, BlockWireEndpoint endpoint) {}

    /**
     * The three queues are filled by the event handlers and drained in begin; chunks persists
     * across ticks, while decisions through networkDependencies are cleared at the start of every
     * begin.
     */
    private static final class State {
        boolean active;
        final Queue<Long> incoming = new ConcurrentLinkedQueue<>();
        final Queue<Long> retired = new ConcurrentLinkedQueue<>();
        final Queue<Dependency> wireDependencies = new ConcurrentLinkedQueue<>();
        final Map<Long, Chunk> chunks = new HashMap<>();
        /**
         * Keyed by network identity; true means held this tick, and a cached false stops defer
         * from recomputing, unless a scoped hold appears later.
         */
        final Map<ElectricalNetwork, Boolean> decisions = new IdentityHashMap<>();
        final Set<BlockPos> pausedPositions = new HashSet<>();
        final Set<ElectricalNetwork> heldDiscovery =
            Collections.newSetFromMap(new IdentityHashMap<>());
        final Map<OwnedFloatingNode, BlockPos> owners = new IdentityHashMap<>();
        final Set<Chunk> claimed =
            Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Rebuilt each begin: endpoint position to every chunk record whose loaded wires attach
         * there, so a network is held by the chunks of wires that reach it.
         */
        final Map<BlockPos, Set<Chunk>> dependencies = new HashMap<>();
        final Map<ElectricalNetwork, Set<Chunk>> networkDependencies =
            new IdentityHashMap<>();
    }

    // Networks are paused for the current tick when their marker equals this epoch
    private static long pauseEpoch = 1;
    /**
     * Cheap guard for paused and pausedAt; reset to false with each epoch advance and set again by
     * markPaused or a WireTreeBatch hold.
     */
    private static boolean anyPaused;
    /**
     * Starts at Integer.MIN_VALUE so the first begin after startup or clear always advances the
     * epoch.
     */
    private static int serverTick = Integer.MIN_VALUE;

    private static final Map<ServerLevel, State> WORLDS =
        new ConcurrentHashMap<>();

    private RestorationCoordinator() {
    }

    private static State state(ServerLevel world) {
        // State is created lazily, so the read-only queries use WORLDS.get instead and treat a
        // missing world as having nothing pending or paused.
        return WORLDS.computeIfAbsent(world, ignored -> new State());
    }

    public static void loaded(ChunkEvent.Load event) {
        // Freshly generated chunks have no saved networks to restore, so only chunks loaded from
        // disk start a window.
        if (!ENABLED || event.isNewChunk()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel world)) {
            return;
        }

        state(world).incoming.add(event.getChunk().getPos().toLong());
    }

    public static void entityLoaded(EntityJoinLevelEvent event) {
        if (!ENABLED
            || !(event.getEntity() instanceof BaseWireEntity wire)
            || !(event.getLevel() instanceof ServerLevel world)
        ) {
            return;
        }

        // Called before the loadedFromDisk check, so it runs for every wire entity that joins a
        // server level, including ones that are not from disk.
        boolean liveInterior =
            WireTreeBatch.takeLiveInteriorReattachment(world, wire);
        if (!event.loadedFromDisk()) {
            return;
        }

        State state = state(world);
        long chunk = wire.chunkPosition().toLong();
        state.incoming.add(chunk);
        // A live interior reattachment still touches its chunk's window but adds no endpoint
        // dependencies.
        if (liveInterior) {
            return;
        }

        if (wire.getEndpoint1() instanceof BlockWireEndpoint endpoint) {
            // The position is copied with immutable() so the stored endpoint stays valid as a set
            // member even if the wire's own position object later changes.
            state.wireDependencies.add(new Dependency(
                chunk,
                new BlockWireEndpoint(endpoint.getPos().immutable(), endpoint.getTerminal())));
        }
        if (wire.getEndpoint2() instanceof BlockWireEndpoint endpoint) {
            state.wireDependencies.add(new Dependency(
                chunk,
                new BlockWireEndpoint(endpoint.getPos().immutable(), endpoint.getTerminal())));
        }
    }

    public static void unloaded(ChunkEvent.Unload event) {
        if (!ENABLED || !(event.getLevel() instanceof ServerLevel world)) {
            return;
        }

        state(world).retired.add(event.getChunk().getPos().toLong());
    }

    /**
     * Runs per world, but the epoch advances only for the first world seen with a new server tick
     * count, so pauses stamped by earlier worlds in the same tick stay valid.
     */
    public static void begin(ServerLevel world) {
        if (!ENABLED) {
            return;
        }

        int tick = world.getServer().getTickCount();
        if (serverTick != tick) {
            nextPauseEpoch();
            serverTick = tick;
        }

        State state = state(world);
        state.decisions.clear();
        state.pausedPositions.clear();
        state.heldDiscovery.clear();
        state.owners.clear();
        state.claimed.clear();
        state.dependencies.clear();
        state.networkDependencies.clear();
        // Drops records whose window was touched at some point and has since expired; because
        // windows are shared, one expiry removes every chunk record merged into it.
        state.chunks.values().removeIf(record ->
            !record.window.active() && record.window.activated());

        Long retired;
        // Unloads are applied before loads, so a chunk both unloaded and reloaded since the last
        // tick ends up with a fresh record rather than being removed.
        while ((retired = state.retired.poll()) != null) {
            state.chunks.remove(retired);
        }

        Long chunk;
        while ((chunk = state.incoming.poll()) != null) {
            state.chunks.computeIfAbsent(chunk, ignored -> new Chunk())
                .window.touch(tick);
        }

        Dependency dependency;
        while ((dependency = state.wireDependencies.poll()) != null) {
            Chunk record =
                state.chunks.computeIfAbsent(dependency.chunk(), ignored -> new Chunk());
            record.window.touch(tick);
            record.endpoints.add(dependency.endpoint());
        }

        for (Map.Entry<Long, Chunk> entry : state.chunks.entrySet()) {
            Chunk record = entry.getValue();
            ChunkPos pos = new ChunkPos(entry.getKey());
            // A chunk counts as ready only when it is loaded now, ticking, and has its entities
            // loaded.
            boolean ready =
                world.getChunkSource().getChunkNow(pos.x, pos.z) != null
                && world.getChunkSource().isPositionTicking(entry.getKey())
                && world.areEntitiesLoaded(entry.getKey());
            // A change in readiness extends the restoration window
            if (ready != record.ready && record.window.active()) {
                record.window.touch(tick);
            }

            record.ready = ready;
            // Every record's endpoints are re-indexed each tick, since dependencies was cleared
            // above.
            for (BlockWireEndpoint endpoint : record.endpoints) {
                state.dependencies
                    .computeIfAbsent(endpoint.getPos(), ignored -> new HashSet<>())
                    .add(record);
            }
        }

        // A WireTreeBatch hold keeps the world active even with no open window, and also sets
        // anyPaused so pause checks are not skipped.
        state.active = state.chunks.values().stream().anyMatch(record ->
            record.window.active()
        ) || WireTreeBatch.holding(world);

        if (WireTreeBatch.holding(world)) {
            anyPaused = true;
        }
    }

    public static boolean active(ServerLevel world) {
        State state = WORLDS.get(world);
        return ENABLED && state != null && state.active;
    }

    public static boolean pending(ServerLevel world, ChunkPos chunk) {
        State state = WORLDS.get(world);
        Chunk record = state == null ? null : state.chunks.get(chunk.toLong());

        return record != null && record.window.active();
    }

    /**
     * Records where a floating node's owner sits when its endpoint is not a block endpoint;
     * records uses this as a fallback position, and begin clears it each tick.
     */
    public static void owner(
        ServerLevel world,
        OwnedFloatingNode node,
        BlockPos pos
    ) {
        if (ENABLED && pos != null) {
            state(world).owners.put(node, pos);
        }
    }

    public static BlockPos ownerPosition(
        ServerLevel world,
        OwnedFloatingNode node
    ) {
        State state = WORLDS.get(world);
        return state == null ? null : state.owners.get(node);
    }

    /**
     * Decides whether a network waits this tick. A cached true is returned at once; a cached false
     * is returned at once only when scoped restoration is off, otherwise ScopedRestoration is
     * checked first, so a scoped hold can turn an earlier false into true within the same tick.
     */
    public static boolean defer(WorldNetworks worldNetworks, ElectricalNetwork circuit) {
        if (!ENABLED || !(worldNetworks.world instanceof ServerLevel world)) {
            return false;
        }

        State state = state(world);
        Boolean prior = state.decisions.get(circuit);
        if (prior != null && (prior || !ScopedRestoration.ENABLED)) {
            return prior;
        }
        if (ScopedRestoration.holding(worldNetworks, circuit)) {
            state.decisions.put(circuit, true);
            markPaused(circuit);
            ScopedRestoration.deferred(circuit);
            return true;
        }
        if (prior != null) {
            return prior;
        }
        // Not cached: the network runs, and a later call in the same tick checks again.
        if (!state.active) {
            return false;
        }

        Set<BlockPos> owners = new HashSet<>();
        List<Chunk> records = records(worldNetworks, circuit, owners);

        // The network waits on the combined state: it counts as ready only if every chunk it
        // touches is ready, and all those chunks are pointed at one merged window.
        boolean ready = true;
        RestorationWindow merged = null;
        for (Chunk record : records) {
            ready &= record.ready;
            if (merged == null) {
                merged = record.window;
            } else if (merged != record.window) {
                merged.absorb(record.window);
            }
        }

        boolean held = false;
        if (merged != null) {
            for (Chunk record : records) {
                record.window = merged;
            }
            // With no matching chunk records, merged stays null and the network is not held.
            held = merged.hold(world.getServer().getTickCount(), ready);
        }

        state.decisions.put(circuit, held);
        if (held) {
            markPaused(circuit);
            // Owner positions of a held network are recorded so pausedAt reports them for this
            // tick.
            state.pausedPositions.addAll(owners);
            ScopedRestoration.deferred(circuit);
        }

        return held;
    }

    /**
     * Forces a held decision and pause mark without consulting any window, and unlike defer it
     * does not check ENABLED.
     */
    public static void holdScoped(
        WorldNetworks worldNetworks,
        ElectricalNetwork circuit
    ) {
        if (worldNetworks.world instanceof ServerLevel world) {
            state(world).decisions.put(circuit, true);
            markPaused(circuit);
        }
    }

    /**
     * Networks collected here are pushed back onto the island queue by retainDiscovery; the set is
     * cleared in each begin.
     */
    public static void holdDiscovery(
        WorldNetworks worldNetworks,
        ElectricalNetwork circuit
    ) {
        if (worldNetworks.world instanceof ServerLevel world) {
            state(world).heldDiscovery.add(circuit);
        }
    }

    public static void retainDiscovery(WorldNetworks worldNetworks) {
        if (!ENABLED || !(worldNetworks.world instanceof ServerLevel world)) {
            return;
        }

        State state = state(world);
        ((WorldNetworksAccessor) worldNetworks)
            .wwpg$islandQueue()
            .addAll(state.heldDiscovery);
    }

    public static boolean paused(ElectricalNetwork circuit) {
        // A network stamped in an earlier tick compares unequal to the current epoch and so reads
        // as not paused.
        return anyPaused && circuit != null
            && ((PauseMarker) circuit).wwpg$pauseEpoch() == pauseEpoch;
    }

    private static void markPaused(ElectricalNetwork circuit) {
        ((PauseMarker) circuit).wwpg$pauseEpoch(pauseEpoch);
        anyPaused = true;
    }

    /**
     * Called on each new server tick and on clear; the counter skips zero when it wraps past the
     * long range, so a marker that was never written cannot match.
     */
    private static void nextPauseEpoch() {
        // Skip zero so a fresh marker never matches
        if (++pauseEpoch == 0) {
            ++pauseEpoch;
        }
        anyPaused = false;
        ScopedRestoration.beginTick();
    }

    public static boolean anyPaused() {
        return anyPaused;
    }

    /**
     * Callers must check ENABLED first, because this throws instead of returning when batching is
     * off.
     */
    public static void restoring(ServerLevel world, ChunkPos chunk) {
        if (!ENABLED) {
            throw new IllegalStateException("Restoration batching is disabled");
        }

        state(world).incoming.add(chunk.toLong());
    }

    public static boolean pausedAt(ServerLevel world, BlockPos pos) {
        if (ScopedRestoration.pausedAt(world, pos)) {
            return true;
        }

        State state = WORLDS.get(world);
        // Positions count only while anyPaused is set, since pausedPositions is cleared only in
        // begin.
        return anyPaused
            && state != null
            && state.pausedPositions.contains(pos);
    }

    public static void markOwner(ServerLevel world, BlockPos pos) {
        if (pos != null) {
            state(world).pausedPositions.add(pos);
        }
    }

    /**
     * Repeats until no change: couple pauses the unpaused side whenever exactly one side of a
     * transmission line or split transformer is paused. Pauses are only ever added, so each pass
     * either grows the paused set or ends the loop. Afterwards, owner positions of nodes in every
     * paused network are recorded for pausedAt.
     */
    public static void coupledClosure(List<WorldNetworks> worlds) {
        if (!anyPaused)
            return;

        // Spread pauses across transmission lines and split transformers until stable
        boolean changed;
        do {
            changed = false;
            for (WorldNetworks worldNetworks : worlds) {
                for (TransmissionLine line : worldNetworks.transmissionLines.values()) {
                    changed |= couple(
                        line.getNode1().getNetwork(),
                        line.getNode2().getNetwork()
                    );
                }

                for (ElectricalNetwork circuit : worldNetworks.subnetworks) {
                    ElectricalNetworkAccessor accessor = (ElectricalNetworkAccessor) circuit;
                    for (AbstractElectricWire wire : accessor.wwpg$wires()) {
                        if (wire instanceof SplitTransformerControllerWire transformer
                            && transformer.secondary != null
                        ) {
                            changed |= couple(
                                circuit,
                                transformer.secondary.getNetwork()
                            );
                        }
                    }
                }
            }
        } while (changed);

        for (WorldNetworks worldNetworks : worlds) {
            if (!(worldNetworks.world instanceof ServerLevel world))
                continue;

            for (ElectricalNetwork circuit : worldNetworks.subnetworks) {
                if (!paused(circuit))
                    continue;

                // Only getNodes is scanned here, not getLeafs as in records.
                for (INode node : circuit.getNodes()) {
                    if (node instanceof OwnedFloatingNode owned
                        && owned.endpoint instanceof BlockWireEndpoint endpoint
                    ) {
                        markOwner(world, endpoint.getPos());
                    }
                }
            }
        }
    }

    private static boolean couple(
        ElectricalNetwork first,
        ElectricalNetwork second
    ) {
        // No change when either side is missing or both sides already agree, which is what lets
        // the closure loop stop.
        if (first == null || second == null || paused(first) == paused(second)) {
            return false;
        }

        markPaused(first);
        markPaused(second);
        return true;
    }

    public static String status(ServerLevel world) {
        State state = WORLDS.get(world);
        long pending = state == null ? 0 : state.chunks.values().stream()
            .filter(record -> record.window.active())
            .count();
        long paused = state == null ? 0 : state.decisions.values().stream()
            .filter(Boolean::booleanValue)
            .count();
        // Pending counts chunk records with an active window, and paused counts true decisions
        // cached this tick.
        return "restorationBatch=" + ENABLED
            + ", pendingChunks=" + pending
            + ", pausedCircuits=" + paused;
    }

    public static void unload(ServerLevel world) {
        WORLDS.remove(world);
        // Drops all of the world's records and invalidates scoped restoration state.
        ScopedRestoration.invalidate();
    }

    public static void clear() {
        WORLDS.clear();
        // Advancing the epoch makes every existing pause mark stale, and resetting serverTick
        // forces the next begin to advance it again.
        nextPauseEpoch();
        serverTick = Integer.MIN_VALUE;
    }

    /**
     * Gathers, as an identity set, the chunk records a network depends on: those
     * joinCoupledWindows attributed to it, the chunk of each owned node position among nodes and
     * leafs, and chunks whose wires attach at that position. Every returned record is also added
     * to claimed, which finishPreparation reads.
     */
    private static List<Chunk> records(
        WorldNetworks worldNetworks,
        ElectricalNetwork circuit,
        Set<BlockPos> owners
    ) {
        if (!(worldNetworks.world instanceof ServerLevel world)) {
            return List.of();
        }

        State state = state(world);
        Set<Chunk> records =
            Collections.newSetFromMap(new IdentityHashMap<>());
        records.addAll(state.networkDependencies.getOrDefault(
            circuit,
            Set.of()));

        ArrayList<INode> nodes =
            new ArrayList<INode>(circuit.getNodes());
        nodes.addAll(circuit.getLeafs());
        for (INode node : nodes) {
            if (!(node instanceof OwnedFloatingNode owned)) {
                continue;
            }

            // Block endpoints give their position directly; other floating nodes fall back to the
            // position registered through owner, and nodes with neither are skipped.
            BlockPos pos = owned.endpoint
                instanceof BlockWireEndpoint endpoint ? endpoint.getPos()
                    : state.owners.get(owned);
            if (pos == null) {
                continue;
            }

            if (owners != null) {
                owners.add(pos);
            }

            Chunk record = state.chunks.get(ChunkPos.asLong(pos));
            // A saved catenary junction does not tie the network to its own chunk, though chunks
            // of wires attached at its position still count below.
            if (record != null
                && !savedCatenaryJunction(world, worldNetworks, owned)) {
                records.add(record);
            }

            records.addAll(state.dependencies.getOrDefault(pos, Set.of()));
        }

        state.claimed.addAll(records);
        return List.copyOf(records);
    }

    // A catenary holder whose only saved connections are catenary wires
    private static boolean savedCatenaryJunction(
        ServerLevel world,
        WorldNetworks worldNetworks,
        OwnedFloatingNode owned
    ) {
        // Returns true only for a plain BlockWireEndpoint, not a subclass, on terminal 0 that is
        // the registered global node, sitting on a catenary holder in a loaded chunk, with no
        // ordinary saved adjacency, no transmission line parts, and at least one saved catenary
        // connection that touches it.
        if (!(owned.endpoint
                instanceof BlockWireEndpoint endpoint)
            || endpoint.getClass() != BlockWireEndpoint.class
            || endpoint.getTerminal() != 0
            || worldNetworks.globalExternalNodes.get(endpoint) != owned
        ) {
            return false;
        }

        BlockPos pos = endpoint.getPos();
        LevelChunk chunk =
            world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null
            || !chunk.getBlockState(pos).is(
                CEEBlocks.CATENARY_HOLDER.get()))
            return false;

        InfrastructureSavedData infrastructure =
            InfrastructureSavedData.load(world);
        InWorldNode node = new InWorldNode(0, pos);
        InWorldNodeData ordinary = infrastructure.getNodeData(node);
        if (ordinary != null && !ordinary.adjacency.isEmpty()) {
            return false;
        }

        Set<TransmissionLinePart> parts =
            ((WorldNetworksAccessor) worldNetworks).wwpg$partNodeMap().get(owned);
        if (parts != null && !parts.isEmpty()) {
            return false;
        }

        // Connections are looked up by the section that contains the position, then filtered to
        // those where this node is either end.
        return infrastructure.wireSimulationState
            .getConnectionsInSection(SectionPos.of(pos).asLong())
            .entrySet().stream()
            .anyMatch(entry -> entry.getValue().wireData instanceof CatenaryConnectionData
                && (entry.getKey().node1().equals(node)
                    || entry.getKey().node2().equals(node)));
    }

    /**
     * Links windows of networks that affect each other, across all worlds. It first maps each
     * record's endpoints to networks, and for a node with no network it maps to the networks at
     * both ends of the line it sits in the middle of. It then merges every window a network
     * touches, joins windows across transmission lines and split transformers, recomputes
     * readiness per merged window, and refreshes each world's active flag.
     */
    public static void joinCoupledWindows(List<WorldNetworks> worlds) {
        if (!ENABLED) {
            return;
        }
        if (WORLDS.values().stream().noneMatch(state -> state.active)) {
            return;
        }

        for (WorldNetworks worldNetworks : worlds) {
            if (!(worldNetworks.world instanceof ServerLevel world)
                || !active(world)) {
                continue;
            }

            State state = state(world);
            for (Chunk record : state.chunks.values()) {
                for (BlockWireEndpoint endpoint : record.endpoints) {
                    OwnedFloatingNode node =
                        worldNetworks.globalExternalNodes.get(endpoint);
                    if (node == null) {
                        continue;
                    }

                    if (node.getNetwork() != null) {
                        state.networkDependencies
                            .computeIfAbsent(
                                node.getNetwork(),
                                ignored -> new HashSet<>())
                            .add(record);
                    } else {
                        TransmissionLine line = worldNetworks.findLineMiddle(node);
                        if (line == null) {
                            continue;
                        }

                        for (OwnedFloatingNode registered :
                            new OwnedFloatingNode[] {line.getNode1(), line.getNode2()}) {
                            if (registered != null && registered.getNetwork() != null) {
                                state.networkDependencies
                                    .computeIfAbsent(
                                        registered.getNetwork(),
                                        ignored -> new HashSet<>())
                                    .add(record);
                            }
                        }
                    }
                }
            }
        }

        IdentityHashMap<ElectricalNetwork, RestorationWindow> ordinary =
            new IdentityHashMap<>();
        for (WorldNetworks worldNetworks : worlds) {
            if (!(worldNetworks.world instanceof ServerLevel world)
                || !active(world)) {
                continue;
            }

            for (ElectricalNetwork circuit : worldNetworks.subnetworks) {
                // This call also adds every record reached to claimed, so finishPreparation treats
                // them as already decided.
                List<Chunk> records = records(worldNetworks, circuit, null);
                RestorationWindow root = null;
                for (Chunk record : records) {
                    if (root == null) {
                        root = record.window;
                    } else {
                        // absorb does nothing when both windows already share a root.
                        root.absorb(record.window);
                    }
                }
                if (root != null) {
                    ordinary.put(circuit, root);
                }
            }
        }

        for (WorldNetworks worldNetworks : worlds) {
            for (TransmissionLine line : worldNetworks.transmissionLines.values()) {
                join(
                    ordinary.get(line.getNode1().getNetwork()),
                    ordinary.get(line.getNode2().getNetwork()));
            }

            for (ElectricalNetwork circuit : worldNetworks.subnetworks) {
                ElectricalNetworkAccessor accessor =
                    (ElectricalNetworkAccessor) circuit;
                for (AbstractElectricWire wire : accessor.wwpg$wires()) {
                    if (wire instanceof SplitTransformerControllerWire transformer
                        && transformer.secondary != null
                    ) {
                        join(
                            ordinary.get(circuit),
                            ordinary.get(transformer.secondary.getNetwork()));
                    }
                }
            }
        }

        // All roots are reset before any readiness is observed, because a window may be shared
        // across worlds and a reset after an observation would erase that observation.
        for (State state : WORLDS.values()) {
            for (Chunk record : state.chunks.values()) {
                record.window.resetReady();
            }
        }

        for (State state : WORLDS.values()) {
            for (Chunk record : state.chunks.values()) {
                record.window.observeReady(record.ready);
            }
        }

        for (State state : WORLDS.values()) {
            // Unlike begin, this recomputation does not count WireTreeBatch holds.
            state.active = state.chunks.values().stream().anyMatch(record ->
                record.window.active());
        }
    }

    /**
     * Lets windows that no network claimed this tick run hold, so they can time out; without this,
     * a window over chunks with no electrical network would stay active and keep the world active.
     */
    public static void finishPreparation(List<WorldNetworks> worlds) {
        if (!ENABLED) {
            return;
        }

        for (WorldNetworks worldNetworks : worlds) {
            if (!(worldNetworks.world instanceof ServerLevel world)) {
                continue;
            }

            State state = state(world);
            if (!state.active) {
                continue;
            }

            Set<RestorationWindow> claimedWindows =
                Collections.newSetFromMap(new IdentityHashMap<>());
            for (Chunk record : state.claimed) {
                // Compared by root, because claimed records may have been merged into larger
                // windows since they were claimed.
                claimedWindows.add(record.window.root());
            }

            // Windows no network claimed still advance their timers
            for (Chunk record : state.chunks.values()) {
                if (!claimedWindows.contains(record.window.root())) {
                    record.window.hold(world.getServer().getTickCount(), record.ready);
                }
            }
        }
    }

    private static void join(
        RestorationWindow first,
        RestorationWindow second
    ) {
        // Nothing is joined when either side of the coupling has no window.
        if (first != null && second != null) {
            first.absorb(second);
        }
    }
}
