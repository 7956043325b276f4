/*
 * Builds, for one tick, a graph of networks, nodes, wire endpoints and block positions across all
 * server worlds, and answers whether a network or a position must be held back from restoration.
 * prepare captures every world, then holds the vertices reached from pending wire-batch changes
 * and from the nodes of networks reported through deferred. After that it spreads holds across any
 * world that has unresolvable pieces. holding and pausedAt read the scope, and holding extends it
 * on demand for networks not yet held. Without a scope, both defer to WireTreeBatch.holding. All
 * state is static and must be used from the server thread. The scope and the deferred sets last
 * one tick, while the counters build up until reportAndClear logs and resets them.
 */
package org.zalmeren.wwpg.experimental;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.bridge.Bridges;
import org.zalmeren.wwpg.bridge.IndexedIslandDiscovery;
import org.zalmeren.wwpg.bridge.RestorationCoordinator;
import org.zalmeren.wwpg.extension.ApiCircuits;
import org.zalmeren.wwpg.mixin.ElectricalNetworkAccessor;
import org.zalmeren.wwpg.mixin.WorldNetworksAccessor;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.INode;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.sim.special.SplitTransformerControllerWire;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;

/**
 * Experimental restoration scope captured for one server tick.
 *
 * <p>Networks, nodes, endpoints and block positions are joined into components; a component reached from a pending
 * wire change or a deferred network is held. A world with an unknown endpoint or node falls back to holding all of
 * its vertices once any of them is held.
 */
public final class ScopedRestoration {
    /**
     * Defaults to true. ENABLED also requires WireTreeBatch.BOUNDED, and both are read once when
     * the class is initialised.
     */
    private static final boolean REQUESTED = Boolean.parseBoolean(
            System.getProperty("wwpg.experimental.scopedRestoration", "true"));
    public static final boolean ENABLED = REQUESTED && WireTreeBatch.BOUNDED;

    /**
     * Null means no scope. Every query then answers through WireTreeBatch.holding.
     */
    private static Scope current;
    /**
     * These are identity sets, so networks and nodes are matched by reference, not by equals.
     */
    private static final Set<ElectricalNetwork> deferredNetworks = identitySet();
    private static final Set<INode> deferredNodes = identitySet();

    /**
     * These counters accumulate across ticks until reportAndClear.
     */
    private static long snapshots;
    private static long membershipChecks;
    private static long savedParts;
    private static long nodeBindings;
    private static long seedEndpoints;
    private static long heldNetworks;
    private static long fallbackWorlds;
    private static long totalNanos;
    private static long maxNanos;
    private static long topologyPasses;
    private static long topologyNanos;
    private static long maxTopologyNanos;

    private ScopedRestoration() {
    }

    static {
        // Logged once, at class initialisation, when the property asked for the feature but
        // bounded batching is off.
        if (REQUESTED && !ENABLED) {
            WorldWidePowerGrid.LOGGER.info("WWPG scoped restoration disabled: bounded wire batching is unavailable "
                    + "(wireTreeBatch={}, wireTreeBudgetMillis={}); using compatible restoration fallback",
                    WireTreeBatch.ENABLED, WireTreeBatch.BUDGET_MILLIS);
        }
    }

    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /** Clears the current scope and everything deferred during this tick. */
    public static void beginTick() {
        current = null;
        deferredNetworks.clear();
        deferredNodes.clear();
    }

    /** Records a network's nodes and leafs as deferred while a scope is active. */
    public static void deferred(final ElectricalNetwork network) {
        // Ignored without a scope. The add check makes a repeated report of the same network a
        // no-op, so its nodes are copied once per tick.
        if (!ENABLED || current == null || !deferredNetworks.add(network)) {
            return;
        }
        deferredNodes.addAll(network.getNodes());
        deferredNodes.addAll(network.getLeafs());
    }

    /**
     * Captures a new scope over all server worlds. Pending wire changes and deferred nodes are the seeds that get
     * held.
     */
    public static void prepare(final List<WorldNetworks> worlds) {
        if (!ENABLED) {
            return;
        }
        // Nothing to seed, so no scope is built and queries fall back to WireTreeBatch.holding.
        if (!WireTreeBatch.hasPending() && deferredNodes.isEmpty()) {
            current = null;
            return;
        }
        final var started = System.nanoTime();
        for (final var worldNetworks : worlds) {
            if (worldNetworks.world instanceof ServerLevel level) {
                // This runs for every world before any capture, so a wrong-thread world throws
                // before the scope is touched.
                if (!level.getServer().isSameThread()) {
                    throw new IllegalStateException("Restoration scope must run on the server thread");
                }
                Bridges.get(level).restorationOwners();
                ApiCircuits.get(level).restorationOwners();
            }
        }
        // current is replaced only at the end, so a failure during capture leaves the previous
        // scope in place.
        final var scope = new Scope();
        for (final var worldNetworks : worlds) {
            if (worldNetworks.world instanceof ServerLevel level) {
                scope.capture(worldNetworks, level);
            }
        }
        for (final var worldNetworks : worlds) {
            if (worldNetworks.world instanceof ServerLevel level) {
                // Each pending endpoint and both nodes of its line part are held. seedEndpoints
                // counts callbacks, not distinct endpoints.
                WireTreeBatch.visitPending(worldNetworks, (endpoint, part) -> {
                    scope.endpoint(level, endpoint).hold();
                    scope.node(level, part.getNode1()).hold();
                    scope.node(level, part.getNode2()).hold();
                    seedEndpoints++;
                });
            }
        }
        // A deferred node that this scope never captured has no vertex and is skipped.
        for (final var node : deferredNodes) {
            final var vertex = scope.nodes.get(node);
            if (vertex != null) {
                vertex.hold();
            }
        }
        // Runs after all seeds are held, so a world with unknown pieces and any held vertex is
        // held entirely.
        scope.applyFallbacks();
        current = scope;
        snapshots++;
        final var elapsed = System.nanoTime() - started;
        totalNanos += elapsed;
        maxNanos = Math.max(maxNanos, elapsed);
    }

    /**
     * Recaptures the scope and hands every held subnetwork to the restoration coordinator.
     */
    public static void finishPreparation(final List<WorldNetworks> worlds) {
        if (!ENABLED) {
            return;
        }
        // Recapturing includes work deferred since the last prepare. If nothing is pending any
        // more, current becomes null and nothing is handed over.
        prepare(worlds);
        if (current == null) {
            return;
        }
        for (final var worldNetworks : worlds) {
            for (final var network : worldNetworks.subnetworks) {
                // holding may capture further networks and reapply fallbacks while this loop runs.
                if (holding(worldNetworks, network)) {
                    RestorationCoordinator.holdScoped(worldNetworks, network);
                }
            }
        }
    }

    /**
     * Runs indexed island discovery for one network and records its timing.
     */
    public static void discover(final WorldNetworks worldNetworks, final ElectricalNetwork network) {
        final var started = System.nanoTime();
        IndexedIslandDiscovery.run(worldNetworks, network);
        final var elapsed = System.nanoTime() - started;
        topologyPasses++;
        topologyNanos += elapsed;
        maxTopologyNanos = Math.max(maxTopologyNanos, elapsed);
    }

    /**
     * Returns whether a network is held by the current scope, capturing a network that is not yet held on demand.
     */
    public static boolean holding(final WorldNetworks worldNetworks, final ElectricalNetwork network) {
        if (!(worldNetworks.world instanceof ServerLevel level)) {
            return false;
        }
        if (!ENABLED || current == null) {
            return WireTreeBatch.holding(level);
        }
        final var world = current.worlds.get(level);
        if (world == null) {
            return WireTreeBatch.holding(level);
        }
        var vertex = current.networks.get(network);
        // A network with no vertex, or one not yet held, is captured now. Joining it to its nodes
        // and leafs can link it to an already-held component, for example through an owned node's
        // block position. Fallback worlds skip this because everything in them is already held.
        if (!world.fallback && (vertex == null || !vertex.held()) && network != null) {
            final var started = System.nanoTime();
            vertex = current.captureNetwork(level, network);
            current.applyFallbacks();
            membershipChecks++;
            final var elapsed = System.nanoTime() - started;
            totalNanos += elapsed;
            maxNanos = Math.max(maxNanos, elapsed);
        }
        // A fallback world holds every network, even one that was never captured.
        final var result = world.fallback || vertex != null && vertex.held();
        if (result) {
            heldNetworks++;
        }
        return result;
    }

    /** Returns whether the block position is held by the current scope. */
    public static boolean pausedAt(final ServerLevel level, final BlockPos position) {
        if (!ENABLED || current == null) {
            return WireTreeBatch.holding(level);
        }
        final var world = current.worlds.get(level);
        if (world == null) {
            return WireTreeBatch.holding(level);
        }
        // Positions are stored as immutable copies. Lookup uses BlockPos equality, so any equal
        // position, mutable or not, finds the vertex.
        final var vertex = world.positions.get(position);
        return world.fallback || vertex != null && vertex.held();
    }

    /** Discards the current scope and all deferred work. */
    public static void invalidate() {
        beginTick();
    }

    public static String diagnostic(final ServerLevel level) {
        final var world = current == null ? null : current.worlds.get(level);
        // Reports the fallback flag and the sorted unknown reasons of the current scope for that
        // world.
        return world == null ? "no snapshot" : "fallback=" + world.fallback + ", unknown=" + world.unknownReasons;
    }

    public static void reportAndClear() {
        if (ENABLED) {
            WorldWidePowerGrid.LOGGER.info(
                    "WWPG experimental scoped restoration: snapshots={}, membershipChecks={}, savedParts={}, "
                            + "nodeBindings={}, seedEndpoints={}, heldNetworks={}, fallbackWorlds={}, totalNanos={}, maxNanos={}, "
                            + "topologyPasses={}, topologyNanos={}, maxTopologyNanos={}",
                    snapshots, membershipChecks, savedParts, nodeBindings, seedEndpoints, heldNetworks, fallbackWorlds,
                    totalNanos, maxNanos, topologyPasses, topologyNanos, maxTopologyNanos);
        }
        // Clears the scope as well as the counters, so the next query has no scope until prepare
        // runs again.
        beginTick();
        maxNanos = 0L;
        totalNanos = 0L;
        fallbackWorlds = 0L;
        heldNetworks = 0L;
        seedEndpoints = 0L;
        nodeBindings = 0L;
        savedParts = 0L;
        membershipChecks = 0L;
        snapshots = 0L;
        maxTopologyNanos = 0L;
        topologyNanos = 0L;
        topologyPasses = 0L;
    }

    /**
     * unknown means some endpoint or node of this world could not be resolved. fallback means that
     * happened and some vertex was held, after which every vertex in vertices was held.
     */
    private static final class WorldData {
        final Map<BlockPos, RestorationComponents.Node> positions = new HashMap<>();
        final Map<IWireEndpoint, RestorationComponents.Node> ownedEndpoints = new IdentityHashMap<>();
        final Set<RestorationComponents.Node> vertices = identitySet();
        final Set<String> unknownReasons = new TreeSet<>();
        boolean unknown;
        boolean fallback;
    }

    private static final class Scope {
        final Map<ServerLevel, WorldData> worlds = new IdentityHashMap<>();
        final Map<ElectricalNetwork, RestorationComponents.Node> networks = new IdentityHashMap<>();
        final Map<INode, RestorationComponents.Node> nodes = new IdentityHashMap<>();
        /**
         * Unresolved endpoints share one identity map across worlds. Each one is still remembered
         * in the world that met it.
         */
        final Map<IWireEndpoint, RestorationComponents.Node> unknownEndpoints = new IdentityHashMap<>();

        WorldData data(final ServerLevel level) {
            return worlds.computeIfAbsent(level, ignored -> new WorldData());
        }

        void unknown(final ServerLevel level, final String reason) {
            data(level).unknown = true;
            data(level).unknownReasons.add(reason);
        }

        /**
         * Registers the vertex with its world so applyFallbacks can hold every vertex of that
         * world.
         */
        RestorationComponents.Node remember(final ServerLevel level, final RestorationComponents.Node node) {
            data(level).vertices.add(node);
            return node;
        }

        RestorationComponents.Node position(final ServerLevel level, final BlockPos position) {
            // immutable() keeps a mutable position from changing after it becomes a HashMap key.
            return remember(level, data(level).positions.computeIfAbsent(position.immutable(),
                    ignored -> new RestorationComponents.Node()));
        }

        /**
         * Resolution order is: the owner mapping recorded by node(), then an API circuit owner,
         * then the position of an exact BlockWireEndpoint. The first step only hits after the
         * matching OwnedFloatingNode has gone through node(), so the result depends on capture
         * order.
         */
        RestorationComponents.Node endpoint(final ServerLevel level, final IWireEndpoint endpoint) {
            final var owned = data(level).ownedEndpoints.get(endpoint);
            if (owned != null) {
                return owned;
            }
            final var apiOwner = ApiCircuits.restorationOwner(level, endpoint);
            if (apiOwner != null) {
                return position(level, apiOwner);
            }
            // Exact class comparison excludes subclasses, which end up unknown.
            if (endpoint != null && endpoint.getClass() == BlockWireEndpoint.class) {
                final var pos = ((BlockWireEndpoint) endpoint).getPos();
                if (pos != null) {
                    return position(level, pos);
                }
            }
            unknown(level, "endpoint:" + (endpoint == null ? "null" : endpoint.getClass().getName()));
            // IdentityHashMap accepts a null key, so all null endpoints share one vertex.
            return remember(level, unknownEndpoints.computeIfAbsent(endpoint,
                    ignored -> new RestorationComponents.Node()));
        }

        RestorationComponents.Node network(final ServerLevel level, final ElectricalNetwork network) {
            if (network == null) {
                return null;
            }
            return remember(level, networks.computeIfAbsent(network, ignored -> new RestorationComponents.Node()));
        }

        RestorationComponents.Node node(final ServerLevel level, final INode node) {
            if (node == null) {
                unknown(level, "node:null");
                // A null node gets a new vertex of its own that joins nothing, yet it still counts
                // toward the world's fallback.
                return remember(level, new RestorationComponents.Node());
            }
            final var vertex = remember(level, nodes.computeIfAbsent(node, ignored -> new RestorationComponents.Node()));
            if (node instanceof OwnedFloatingNode owned) {
                // The coordinator's owner position is tried first, and the API circuit owner of
                // the node's endpoint second.
                var owner = RestorationCoordinator.ownerPosition(level, owned);
                if (owner == null) {
                    owner = ApiCircuits.restorationOwner(level, owned.endpoint);
                }
                if (owner != null) {
                    final var ownerVertex = position(level, owner);
                    RestorationComponents.join(vertex, ownerVertex);
                    if (owned.endpoint != null) {
                        // Later endpoint() calls for this endpoint resolve straight to the owner
                        // position.
                        data(level).ownedEndpoints.put(owned.endpoint, ownerVertex);
                    }
                }
                if (owned.endpoint != null && owned.endpoint.getClass() == BlockWireEndpoint.class) {
                    RestorationComponents.join(vertex, endpoint(level, owned.endpoint));
                }
                // A subclass is marked unknown and is not joined to its network.
                if (node.getClass() == OwnedFloatingNode.class) {
                    RestorationComponents.join(vertex, network(level, owned.getNetwork()));
                } else {
                    unknown(level, "node:" + node.getClass().getName());
                }
            }
            return vertex;
        }

        RestorationComponents.Node captureNetwork(final ServerLevel level, final ElectricalNetwork network) {
            final var networkVertex = network(level, network);
            for (final var tracked : network.getNodes()) {
                RestorationComponents.join(networkVertex, node(level, tracked));
                nodeBindings++;
            }
            for (final var tracked : network.getLeafs()) {
                RestorationComponents.join(networkVertex, node(level, tracked));
                nodeBindings++;
            }
            for (final var wire : ((ElectricalNetworkAccessor) network).wwpg$wires()) {
                // A split transformer joins its secondary side's network, so both networks share a
                // component.
                if (wire instanceof SplitTransformerControllerWire transformer && transformer.secondary != null) {
                    RestorationComponents.join(networkVertex, network(level, transformer.secondary.getNetwork()));
                }
            }
            return networkVertex;
        }

        void applyFallbacks() {
            var changed = true;
            // Holding one fallback world's vertices can hold a vertex that another world also
            // remembers, such as a shared node. That world may then qualify, so the loop repeats
            // until a full pass changes nothing.
            while (changed) {
                changed = false;
                for (final var world : worlds.values()) {
                    if (world.unknown && !world.fallback
                            && world.vertices.stream().anyMatch(RestorationComponents.Node::held)) {
                        world.fallback = true;
                        fallbackWorlds++;
                        changed = true;
                        world.vertices.forEach(RestorationComponents.Node::hold);
                    }
                }
            }
        }

        void capture(final WorldNetworks worldNetworks, final ServerLevel level) {
            // Creates WorldData even for a world with nothing captured, so queries for it use the
            // scope instead of WireTreeBatch.holding.
            data(level);
            for (final var network : worldNetworks.subnetworks) {
                captureNetwork(level, network);
            }
            for (final var entry : worldNetworks.globalExternalNodes.entrySet()) {
                final var node = node(level, entry.getValue());
                RestorationComponents.join(endpoint(level, entry.getKey()), node);
            }
            for (final var part : ((WorldNetworksAccessor) worldNetworks).wwpg$lineParts().values()) {
                final var a = part.getNode1();
                final var b = part.getNode2();
                final var nodeA = node(level, a);
                final var nodeB = node(level, b);
                // When a node is null, its endpoint is passed as null and resolves to the shared
                // null-endpoint vertex, which marks the world unknown.
                final var first = endpoint(level, a == null ? null : part.getEndpoint1());
                final var second = endpoint(level, b == null ? null : part.getEndpoint2());
                // Both endpoints and both nodes of a line part end up joined into one component.
                RestorationComponents.join(first, second);
                RestorationComponents.join(first, nodeA);
                RestorationComponents.join(second, nodeB);
                savedParts++;
            }
            for (final var line : worldNetworks.transmissionLines.values()) {
                // The two nodes of each transmission line are joined directly.
                RestorationComponents.join(node(level, line.getNode1()), node(level, line.getNode2()));
            }
        }
    }
}
