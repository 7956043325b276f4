/*
 * Batches the rebuilding of transmission lines for hanging wires reloaded between two plain block
 * endpoints, so whole wire trees are resolved in one pass. While a wire is being read, attach
 * takes over its part, records whether it rejoined a still-live line interior, and queues the
 * attachment by world with both endpoints as roots. flush then drains each queue of the level on
 * the server thread, within per-tick time and part limits when bounded. It traces the tree, drops
 * stale attachments and forces a line for parts left unresolved. All queue and counter state is
 * static and shared by every level.
 */
package org.zalmeren.wwpg.experimental;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerLevel;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.bridge.RestorationCoordinator;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLine;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.BaseWireEntity;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.HangingWireEntity;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;

public final class WireTreeBatch {
    public static final boolean ENABLED = Boolean.parseBoolean(
            System.getProperty("wwpg.experimental.wireTreeBatch", "true"));
    public static final int BUDGET_MILLIS = Integer.getInteger("wwpg.experimental.wireTreeBudgetMillis", 20);
    public static final int MAX_PARTS = Integer.getInteger("wwpg.experimental.wireTreeMaxParts", 32);
    /**
     * A budget of zero is valid and turns bounding off, so flushes drain everything at once.
     */
    public static final boolean BOUNDED = ENABLED && BUDGET_MILLIS > 0;
    public static final boolean PRIORITIZE_UNRESOLVED = ENABLED && Boolean.parseBoolean(
            System.getProperty("wwpg.experimental.wireTreePrioritizeUnresolved", "true"));
    static {
        // Rejects bad settings when the class loads, e.g. wireTreeMaxParts=0 would let a bounded
        // flush never process anything.
        if (BUDGET_MILLIS < 0 || MAX_PARTS < 1) throw new IllegalArgumentException(
                "Invalid wire-tree budget: wireTreeBudgetMillis=" + BUDGET_MILLIS
                        + " (must be >= 0), wireTreeMaxParts=" + MAX_PARTS + " (must be >= 1)");
    }
    /**
     * Holds the wire whose data is being read on this thread; attach acts only for that wire.
     */
    private static final ThreadLocal<BaseWireEntity> READING = new ThreadLocal<>();
    /**
     * Keyed by identity, one queue per world network; an entry is removed once its queue is
     * drained.
     */
    private static final Map<WorldNetworks, State> PENDING = new IdentityHashMap<>();
    /**
     * Last server tick each level was flushed on, used to allow one bounded flush per tick.
     */
    private static final Map<ServerLevel, Integer> LAST_FLUSH = new IdentityHashMap<>();
    private static long attachments, fallback, roots, traversals, covered, visited, flushes, forced, discarded;
    private static long yielded, maxFlushNanos, maxEntryNanos, prioritySelections;
    private static int largest, maxProcessed;
    private WireTreeBatch() {}

    /**
     * Marks the wire as being read for the duration of original, restoring any outer wire
     * afterwards so nested reads keep their own marker.
     */
    public static void reading(BaseWireEntity wire, Runnable original) {
        if (!ENABLED) {
            original.run();
            return;
        }
        ((Reattachment) wire).wwpg$takeReclaimedInterior();
        BaseWireEntity previous = READING.get();
        READING.set(wire);
        try { original.run(); }
        finally { if (previous == null) READING.remove(); else READING.set(previous); }
    }

    /**
     * Returns null whenever the batch declines, counting it as a fallback; otherwise grabs the
     * existing part for the wire and queues it.
     */
    public static TransmissionLinePart attach(WorldNetworks world, IWireEndpoint first, IWireEndpoint second,
            BaseWireEntity wire, WorldNetworks.PartId id) {
        if (!ENABLED || READING.get() != wire) return null;
        // Only the exact classes HangingWireEntity and BlockWireEndpoint qualify, on the server
        // thread, with a simple id equal to the wire's UUID.
        if (!(RestorationCoordinator.ENABLED && world.world instanceof ServerLevel level
                && level.getServer().isSameThread()
                && wire.getClass() == HangingWireEntity.class
                && first.getClass() == BlockWireEndpoint.class && second.getClass() == BlockWireEndpoint.class
                && id instanceof WorldNetworks.SimpleId simple && simple.id().equals(wire.getUUID()))) {
            fallback++;
            return null;
        }
        TransmissionLinePart part = world.getPart(id);
        State state = PENDING.get(world);
        // A part that is missing, already owned or registered with other endpoints is not taken,
        // and neither is any part while this world is mid-flush.
        if (part == null || part.owner != null || (state != null && state.flushing)
                || !part.getEndpoint1().equals(first) || !part.getEndpoint2().equals(second)) {
            fallback++;
            return null;
        }
        // Snapshots line, nodes and resistance before grab so the check below can tell whether
        // grabbing left the part unchanged.
        TransmissionLine line = part.getLine();
        var node1 = part.getNode1();
        var node2 = part.getNode2();
        double resistance = part.getResistance();
        boolean liveInterior = onLiveInterior(world, part, line);
        part.grab(wire, id);
        // Records the line as reclaimed only if the part sat on a live interior and grab changed
        // none of the snapshotted values.
        if (liveInterior && part.getLine() == line && part.getNode1() == node1 && part.getNode2() == node2
                && part.getResistance() == resistance && part.owner == wire)
            ((Reattachment) wire).wwpg$reclaimedInterior(line);
        state = PENDING.computeIfAbsent(world, k -> new State());
        state.queue.add(first, second, new Attachment(part, wire));
        attachments++;
        // Each attachment adds two roots, one per endpoint, which is why pending counts are queue
        // size times two.
        roots += 2;
        return part;
    }

    /**
     * Consumes the recorded interior line and reports true only if the wire still owns its part
     * and that part is still on the same live interior.
     */
    public static boolean takeLiveInteriorReattachment(ServerLevel level, BaseWireEntity entity) {
        if (!ENABLED || !level.getServer().isSameThread() || entity.getClass() != HangingWireEntity.class)
            return false;
        TransmissionLine line = ((Reattachment) entity).wwpg$takeReclaimedInterior();
        return line != null && line.global().world == level
                && ((HangingWireEntity) entity).getWire() instanceof TransmissionLinePart part
                && part.owner == entity && onLiveInterior(line.global(), part, line);
    }
    /**
     * A line is live when it is registered under its id and both its end nodes are in its network.
     * The part must also be registered under its owner id, and both its nodes must be interior
     * nodes.
     */
    private static boolean onLiveInterior(WorldNetworks world, TransmissionLinePart part, TransmissionLine line) {
        if (line == null || part.getLine() != line
                || world.transmissionLines.get(line.getId()) != line
                || world.getPart(part.persistentOwnerId) != part) return false;
        ElectricalNetwork network = line.getNetwork();
        var first = line.getNode1();
        var second = line.getNode2();
        return network != null && first != null && second != null
                && first.getNetwork() == network && second.getNetwork() == network
                && interiorNode(world, line, part, part.getNode1(), part.getEndpoint1())
                && interiorNode(world, line, part, part.getNode2(), part.getEndpoint2());
    }
    /**
     * An interior node is a floating node without its own network and not a line end. It is the
     * world's external node for the endpoint and is shared by exactly two parts, both of this
     * line.
     */
    private static boolean interiorNode(WorldNetworks world, TransmissionLine line, TransmissionLinePart part,
            OwnedFloatingNode node, IWireEndpoint endpoint) {
        if (node == null || node == line.getNode1() || node == line.getNode2()
                || node.getNetwork() != null || world.globalExternalNodes.get(endpoint) != node) return false;
        Set<TransmissionLinePart> parts = ((Access) world).wwpg$partNodes().get(node);
        return parts != null && parts.size() == 2 && parts.contains(part)
                && parts.stream().allMatch(p -> p.getLine() == line);
    }

    /**
     * Records the flush under the next tick number so that it shares a per-tick slot with flushes
     * that report that number.
     */
    public static void flushBeforeServerTick(ServerLevel level) { flush(level, level.getServer().getTickCount() + 1); }
    public static void flush(ServerLevel level) { flush(level, level.getServer().getTickCount()); }
    private static void flush(ServerLevel level, int serverTick) {
        if (!ENABLED) return;
        if (!level.getServer().isSameThread())
            throw new IllegalStateException("Wire restoration must run on the server thread");
        // Bounded flushes run at most once per server tick and level.
        if (BOUNDED && Objects.equals(LAST_FLUSH.put(level, serverTick), serverTick))
            return;
        if (PENDING.isEmpty()) return;
        long start = System.nanoTime();
        long budget = BOUNDED ? BUDGET_MILLIS * 1_000_000L : Long.MAX_VALUE;
        int processed = 0, limit = BOUNDED ? MAX_PARTS : Integer.MAX_VALUE;
        // Iterates over a copy because drained worlds are removed from PENDING inside the loop.
        for (var entry : new ArrayList<>(PENDING.entrySet())) {
            WorldNetworks world = entry.getKey();
            State state = entry.getValue();
            if (world.world != level || state.flushing) continue;
            // The time budget is checked only after something was processed, so each flush that
            // reaches a queue for this level makes progress.
            if (processed >= limit || (processed > 0 && System.nanoTime() - start >= budget)) break;
            // While set, attach falls back for this world and other flushes skip it; finally
            // clears it even if draining throws.
            state.flushing = true;
            // Largest is measured in endpoints, e.g. 5 queued attachments record 10.
            largest = Math.max(largest, state.queue.size() * 2);
            flushes++;
            Access access = (Access) world;
            RestorationQueue.Slice counts;
            try {
                // Remaining budget is clamped to at least one nanosecond so drain is never handed
                // zero or a negative time.
                counts = state.queue.drain(limit - processed,
                        Math.max(1L, budget - (System.nanoTime() - start)), System::nanoTime, a ->
                world.getPart(a.part.persistentOwnerId) == a.part && a.part.owner == a.owner
                        && !a.owner.isRemoved(),
                endpoint -> {
                    // Traces the tree from one endpoint and returns it only when every endpoint is
                    // a plain block endpoint whose node has parts, all with lines; otherwise it
                    // returns an empty set.
                    Set<IWireEndpoint> seen = new HashSet<>();
                    access.wwpg$traceTree(endpoint, seen);
                    visited += seen.size();
                    for (IWireEndpoint seenEndpoint : seen) {
                        if (seenEndpoint.getClass() != BlockWireEndpoint.class) return Set.of();
                        var node = world.globalExternalNodes.get(seenEndpoint);
                        var parts = access.wwpg$partNodes().get(node);
                        if (node == null || parts == null || parts.isEmpty()) return Set.of();
                        for (TransmissionLinePart part : parts)
                            if (part.getLine() == null) return Set.of();
                    }
                    return seen;
                },
                a -> {
                    TransmissionLinePart part = a.part;
                    // Forces a line only for a part that is still registered, owned and still has
                    // no line; returns false otherwise.
                    if (world.getPart(part.persistentOwnerId) != part || part.owner == null
                            || part.getLine() != null) return false;
                    access.wwpg$makeLine(part);
                    forced++;
                    return true;
                },
                PRIORITIZE_UNRESOLVED
                        ? a -> a.part.getLine() == null
                        : null);
            } finally { state.flushing = false; }
            traversals += counts.traversed(); covered += counts.covered();
            discarded += counts.discarded(); processed += counts.processed();
            prioritySelections += counts.prioritized();
            maxEntryNanos = Math.max(maxEntryNanos, counts.longestEntryNanos());
            // Drops the world once its queue is empty, so pending and hasPending stop counting it.
            if (state.queue.size() == 0) PENDING.remove(world);
        }
        if (processed > 0) {
            maxProcessed = Math.max(maxProcessed, processed);
            maxFlushNanos = Math.max(maxFlushNanos, System.nanoTime() - start);
            // Counts flushes that stopped with work still left for this level.
            if (pending(level) > 0) yielded++;
        }
    }

    /**
     * Sums queued endpoints, two per attachment, over every world of the level.
     */
    public static int pending(ServerLevel level) {
        return PENDING.entrySet().stream().filter(e -> e.getKey().world == level)
                .mapToInt(e -> e.getValue().queue.size() * 2).sum();
    }
    public static boolean holding(ServerLevel level) { return BOUNDED && pending(level) != 0; }
    public static boolean hasPending() { return BOUNDED && !PENDING.isEmpty(); }

    /**
     * Reports queued endpoints with their parts, skipping attachments that would fail the same
     * staleness test used during a flush.
     */
    public static void visitPending(WorldNetworks world, BiConsumer<IWireEndpoint, TransmissionLinePart> visitor) {
        State state = PENDING.get(world);
        if (state == null) return;
        state.queue.visitEndpoints((endpoint, attachment) -> {
            if (world.getPart(attachment.part.persistentOwnerId) == attachment.part
                    && attachment.part.owner == attachment.owner && !attachment.owner.isRemoved())
                visitor.accept(endpoint, attachment.part);
        });
    }

    public static long attached() { return attachments; }
    public static long discarded() { return discarded; }
    /**
     * Everything still queued for the level is counted as discarded before its worlds and tick
     * record are dropped.
     */
    public static void unload(ServerLevel level) {
        discarded += pending(level);
        PENDING.keySet().removeIf(world -> world.world == level);
        LAST_FLUSH.remove(level);
    }
    /**
     * Logs all counters, then clears the queues, tick records, this thread's reading marker and
     * every counter.
     */
    public static void reportAndClear() {
        if (ENABLED) WorldWidePowerGrid.LOGGER.info(
                "WWPG experimental wire-tree batch: attachments={}, fallback={}, roots={}, traversals={}, covered={}, visited={}, flushes={}, largest={}, pending={}, forced={}, discarded={}, budgetMillis={}, maxParts={}, yielded={}, maxProcessed={}, maxFlushNanos={}, maxEntryNanos={}, prioritizeUnresolved={}, prioritySelections={}",
                attachments, fallback, roots, traversals, covered, visited, flushes, largest,
                PENDING.values().stream().mapToInt(s -> s.queue.size() * 2).sum(), forced, discarded,
                BUDGET_MILLIS, MAX_PARTS, yielded, maxProcessed, maxFlushNanos, maxEntryNanos,
                PRIORITIZE_UNRESOLVED, prioritySelections);
        PENDING.clear(); LAST_FLUSH.clear(); READING.remove();
        maxEntryNanos = 0; maxFlushNanos = 0;
        yielded = discarded = forced = flushes = visited = covered = traversals = roots = fallback = attachments = 0;
        maxProcessed = largest = 0;
        prioritySelections = 0;
    }

    /**
     * Implemented by WorldNetworks, which flush casts to this type to trace trees, find a node's
     * parts and build lines.
     */
    public interface Access {
        boolean wwpg$traceTree(IWireEndpoint endpoint, Set<IWireEndpoint> seen);
        Map<OwnedFloatingNode, Set<TransmissionLinePart>> wwpg$partNodes();
        boolean wwpg$makeLine(TransmissionLinePart part);
    }

    /**
     * Implemented by wire entities to store, and later take, the interior line recorded in attach.
     */
    public interface Reattachment {
        void wwpg$reclaimedInterior(TransmissionLine line);
        TransmissionLine wwpg$takeReclaimedInterior();
    }

    private static final class State {
        final RestorationQueue<IWireEndpoint, Attachment> queue = new RestorationQueue<>();
        boolean flushing;
    }

    /**
     * Pairs a part with the wire that grabbed it, so a later owner change marks the attachment
     * stale.
     */
    private record Attachment(TransmissionLinePart part, BaseWireEntity owner) {}
}
