/*
 * Builds each frame's CEE circuit into the level's PG networks and carries the solved values back
 * to CEE. A frame starts with prepare, which maps every CEE node to a PG node and every CEE branch
 * to a PG wire, reusing wires kept from earlier frames. beginSolving then groups branches and node
 * ordinals by network, and before and after run around each substep, with defer or solveFailure
 * for networks that are not solved. Finish or abortFrame ends the frame and leaves its results in
 * pending for commit at the next tick. The node, owner and branch maps outlive frames, while
 * frame, last and pending each belong to one frame; between frames, catenary cut moves re-point
 * existing wires instead of rebuilding them.
 */
package org.zalmeren.wwpg.bridge;

import com.george_vi.electroenergetics.devices.device.SimulatedDevice;
import com.george_vi.electroenergetics.foundation.nodes.AttachedNode;
import com.george_vi.electroenergetics.foundation.nodes.DirectionalNodeConnection;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.foundation.nodes.Node;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.WrappedIndexedNode;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;
import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;
import com.george_vi.electroenergetics.simulation.infrastructure.ConnectionEntry;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import com.george_vi.electroenergetics.simulation.infrastructure.WireSimulationState;

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.api.TickContext;
import org.zalmeren.wwpg.compat.cio.CioCompatibility;
import org.zalmeren.wwpg.extension.CeeAdapters;
import org.zalmeren.wwpg.mixin.ElectricalNetworkAccessor;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.node.INode;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.sim.node.TransformerCoupling;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.WireEndpointType;

/**
 * Makes one level's CEE circuit part of PG's networks. Every CEE node is a PG node: a node at a
 * block terminal is that terminal's PG node (InWorldNode(id, pos) is BlockWireEndpoint(pos, id)),
 * any other node is owned here. Every CEE branch is a PropertyCurrentSourceWire stamped from its
 * properties before each substep. CEE state is checkpointed before the solve, so a rejected frame
 * leaves it as it was; results reach CEE as BridgeSimulationResults when the frame commits.
 */
public final class WorldBridge {
    /**
     * A CEE branch's conductance is capped here (1 microohm), and an ideal voltage source without
     * a usable conductance gets it, so every branch stays a finite, well-conditioned stamp.
     */
    private static final double MAX_CONDUCTANCE = 1.0e6;

    private final ServerLevel level;
    /** PG nodes owned by the bridge, for CEE nodes that are not block terminals. */
    private final Map<Node, OwnedFloatingNode> internal = new HashMap<>();
    /** Block position each owned node belongs to, taken from a terminal it is wired to. */
    private final Map<OwnedFloatingNode, BlockPos> owners = new IdentityHashMap<>();
    /** Kept across frames so that an unchanged CEE branch keeps its PG wire. */
    private Map<BranchKey, Branch> branches = new HashMap<>();
    /**
     * Reasons by block terminal for terminals left out of the solve. Cleared at each prepare; only
     * the first reason per terminal is kept.
     */
    private final Map<InWorldNode, String> isolated = new HashMap<>();
    /**
     * Each record is formatted as its text with the node count appended, and warnings go to the
     * mod logger.
     */
    private final DiagnosticHistory<String> history = new DiagnosticHistory<>(
        (text, nodes) -> text + " (nodes=" + nodes + ")", WorldWidePowerGrid.LOGGER::warn);
    /**
     * The open frame: set at the end of prepare and cleared by finish or abortFrame, so it is null
     * between frames and while a frame is being built.
     */
    private Frame frame;
    /** The last frame that finished or aborted; a frame that fails before it is built publishes its circuit. */
    private Frame last;
    /** Results of the last finished frame, handed to CEE at the next commit. */
    private BridgeSimulationResults pending;
    /** Nodes of the last published results that are unavailable only because their network was initializing. */
    private Set<Node> initializing = Set.of();
    /**
     * The results object that initializing describes; initializingContact answers only for this
     * exact instance.
     */
    private BridgeSimulationResults initializingIn;
    /**
     * Counts prepares; passed to every history record.
     */
    private long frames;

    WorldBridge(ServerLevel level) {
        this.level = level;
    }

    /**
     * Builds this frame's CEE circuit into PG's networks and checkpoints CEE state. Called while
     * the schedule is preparing, before island discovery and restoration decisions.
     */
    public void prepare(TickContext context) {
        // An open frame at this point never reached finish, so its checkpoints are rolled back and
        // it is published as unavailable before a new frame starts.
        if (frame != null) abortFrame();
        frames++;
        history.advance(level.getGameTime());
        InfrastructureSavedData infrastructure = InfrastructureSavedData.load(level);
        // One builder per frame; its node ordinals index every per-node array of the frame.
        CircuitBuilder builder = infrastructure.ticker.buildCircuit();
        WorldNetworks world = GlobalElectricNetworks.getWorldNetworks(level);
        Frame next = new Frame(infrastructure, builder, context);

        List<WrappedIndexedNode> nodes = builder.allNodes();
        next.pg = new OwnedFloatingNode[nodes.size()];
        next.nodes = new Node[nodes.size()];
        Map<Node, Integer> ordinals = new HashMap<>();
        // pg and nodes are filled by ordinal, so pg[i] is the PG node of nodes[i]; ordinals maps
        // each CEE node back to its index.
        for (WrappedIndexedNode wrapped : nodes) {
            next.nodes[wrapped.ordinal] = wrapped.node;
            next.pg[wrapped.ordinal] = node(world, wrapped.node);
            ordinals.put(wrapped.node, wrapped.ordinal);
        }

        // Isolation reasons are rebuilt from scratch, from the connections the builder refused and
        // the branches rejected below.
        isolated.clear();
        if ((Object) builder instanceof RejectedConnections rejected)
            rejected.wwpg$rejectedConnections().forEach(this::reject);
        Map<BranchKey, Branch> kept = new HashMap<>();
        try {
            branches(world, builder, next, ordinals, kept);
            // Whatever is still in branches was not taken over by any CEE branch this frame, so
            // its wire leaves PG.
            branches.values().forEach(stale -> remove(world, stale));
            branches = kept;
        } catch (RuntimeException | LinkageError failure) {
            // A failed build keeps the branches it already took over, so none is lost.
            branches.putAll(kept);
            throw failure;
        }

        // Owned nodes of CEE nodes that are gone leave the world's networks.
        for (Map.Entry<Node, OwnedFloatingNode> entry : List.copyOf(internal.entrySet())) {
            if (ordinals.containsKey(entry.getKey())) continue;
            internal.remove(entry.getKey());
            owners.remove(entry.getValue());
            ElectricalNetwork network = entry.getValue().getNetwork();
            entry.getValue().remove();
            // Removing a node can split its network, so the network is queued for island
            // discovery.
            if (network != null) world.scheduleIslandDiscovery(network);
        }
        // Samples are stored node by node: with 3 nodes and 4 substeps the array holds 12 values,
        // and node 2 at step 1 sits at 2 × 4 + 1 = 9.
        next.samples = new double[nodes.size() * context.substeps()];
        next.unavailable = new boolean[nodes.size()];
        next.settling = new boolean[nodes.size()];
        next.failing = new boolean[nodes.size()];
        // Assigned only after the build succeeded. A build that throws leaves frame null, and
        // abortFrame then falls back to last.
        frame = next;
    }

    /**
     * Takes each CEE branch's PG wire over from the last frame (or makes it) into kept, with its
     * properties bound for this frame.
     */
    private void branches(WorldNetworks world, CircuitBuilder builder, Frame next, Map<Node, Integer> ordinals, Map<BranchKey, Branch> kept) {
        // Adapter capture and native checkpoints are made fresh for each frame.
        CeeAdapters.Session session = CeeAdapters.newSession();
        NativeCeeCheckpoint.Frame checkpoints = new NativeCeeCheckpoint.Frame();
        // Numbers parallel branches between the same ordered node pair. Two branches from A to B
        // get the keys (A to B, 1) and (A to B, 2), so each keeps its own wire across frames.
        Map<DirectionalNodeConnection, Integer> occurrences = new HashMap<>();
        // Bindings already claimed by a driving branch this frame, compared by identity.
        Set<CeeAdapters.Binding> driven = Collections.newSetFromMap(new IdentityHashMap<>());
        for (CircuitBuilder.Branch entry : builder.branches()) {
            Node first = entry.node1(), second = entry.node2();
            SimulatedDevice device = entry.device();
            // A grid-coupler branch is never built; both of its ends are recorded as isolated.
            if (device != null && CioCompatibility.gridCoupler(device)) {
                reject(first, "CIO grid coupler is disabled");
                reject(second, "CIO grid coupler is disabled");
                continue;
            }
            DirectionalNodeConnection connection = new DirectionalNodeConnection(first, second);
            BranchKey key = new BranchKey(connection, occurrences.merge(connection, 1, Integer::sum));
            int o1 = ordinals.get(first), o2 = ordinals.get(second);
            OwnedFloatingNode a = next.pg[o1], b = next.pg[o2];
            // Taking the branch out of the old map marks it as still used; whatever remains there
            // is removed after the loop.
            Branch branch = branches.remove(key);
            // An unchanged pair of PG nodes, still in the wire's network, keeps its wire, so the
            // network is not rebuilt.
            ElectricalNetwork network = branch == null ? null : branch.wire.getNetwork();
            if (branch != null && (branch.a != a || branch.b != b || network == null || a.getNetwork() != network || b.getNetwork() != network)) {
                remove(world, branch);
                branch = null;
            }
            // A new Branch also joins its two nodes into one PG network and adds its wire there.
            if (branch == null) branch = new Branch(world, a, b);
            branch.connection = connection;
            branch.o1 = o1;
            branch.o2 = o2;
            try {
                bind(branch, entry.properties(), session, checkpoints);
            } catch (RuntimeException | LinkageError failure) {
                // An add-on adapter that cannot even prepare leaves its branch open for this
                // frame, and the branch's nodes read unavailable; the rest keeps solving.
                String reason = "CEE property adapter failed: " + failure.getClass().getSimpleName();
                reject(first, reason);
                reject(second, reason);
                history.record(reason + ": " + failure.getMessage(), level.getGameTime(), frames, 2);
                // These ordinals read as unavailable once beginSolving runs.
                next.rejected.add(o1);
                next.rejected.add(o2);
                // The wire is removed and the branch is not kept, so a later frame builds it anew.
                remove(world, branch);
                continue;
            }
            // Both orientations of a property share one binding; the first branch drives it.
            branch.drivesBinding = branch.binding != null && driven.add(branch.binding);
            kept.put(key, branch);
            next.branches.add(branch);
            // Only a bridge-owned node next to a terminal gets an owner; see owner.
            owner(a, first, second);
            owner(b, second, first);
        }
    }

    /**
     * Groups the frame's branches and nodes by the network that solves them. Called once the
     * networks are final for this frame, after island discovery.
     */
    public void beginSolving() {
        // Without an open frame there is nothing to group.
        if (frame == null) return;
        for (Branch branch : frame.branches) {
            ElectricalNetwork network = branch.wire.getNetwork();
            // A node that left the wire's network after the frame was built (its terminal was retired
            // while the API prepared) would stamp outside the matrix: the branch sits this frame out.
            if (network != null && (branch.a.getNetwork() != network || branch.b.getNetwork() != network)) {
                remove(GlobalElectricNetworks.getWorldNetworks(level), branch);
                // Dropping the branch from the persistent map means the next prepare builds a new
                // wire for this CEE branch.
                branches.values().remove(branch);
                frame.unavailable[branch.o1] = frame.unavailable[branch.o2] = true;
                continue;
            }
            // A branch whose wire has no network is not grouped, so it is never stamped this
            // frame.
            if (network != null) frame.work(network).branches.add(branch);
        }
        // Nodes of branches that could not be built read unavailable even if they sit in a solved
        // network.
        for (int ordinal : frame.rejected) frame.unavailable[ordinal] = true;
        // Every node with a network gets a Work entry, even one without branches, so after and
        // defer reach it.
        for (int ordinal = 0; ordinal < frame.pg.length; ordinal++) {
            ElectricalNetwork network = frame.pg[ordinal].getNetwork();
            if (network == null) frame.unavailable[ordinal] = true;
            else frame.work(network).nodes.add(ordinal);
        }
    }

    /** Stamps every branch of the network for one substep. */
    public void before(ElectricalNetwork network, int step) {
        // Networks without CEE parts have no Work and are left untouched.
        Work work = frame == null ? null : frame.networks.get(network);
        if (work == null) return;
        int total = frame.context.substeps();
        double seconds = frame.context.substepSeconds();
        for (Branch branch : work.branches) {
            if (branch.binding != null) {
                if (branch.drivesBinding)
                    branch.binding.before(oriented(branch, Double.isFinite(branch.voltage) ? branch.voltage : 0), step, total, seconds);
            } else if (branch.micro != null) {
                // When flipped, the ordinals are swapped so the micro state ticks in the
                // orientation of the property it belongs to.
                branch.micro.tick(frame.samples, step, total, branch.flipped ? branch.o2 : branch.o1, branch.flipped ? branch.o1 : branch.o2);
            }
            // Every branch is stamped, including those that share a binding they do not drive.
            branch.stamp();
        }
    }

    /**
     * Records one solved substep. A rejected step fails the branches' CEE state, unless the
     * network is only initializing (held), which rolls it back without a failure.
     */
    public void after(ElectricalNetwork network, int step, boolean accepted, boolean held) {
        Work work = frame == null ? null : frame.networks.get(network);
        if (work == null) return;
        int total = frame.context.substeps();
        double seconds = frame.context.substepSeconds();
        if (!accepted) work.rejected = true;
        for (int ordinal : work.nodes) {
            // The sample is stored at ordinal × substeps + step whatever the step's outcome.
            frame.samples[ordinal * total + step] = frame.pg[ordinal].getVoltage();
            // A node that left the network during the solve is unavailable even after an accepted
            // step.
            if (!accepted || frame.pg[ordinal].getNetwork() != network) frame.unavailable[ordinal] = true;
            // A held step is initialization; any other rejected step is a real failure.
            if (!accepted && held) frame.settling[ordinal] = true;
            else if (!accepted) frame.failing[ordinal] = true;
        }
        for (Branch branch : work.branches) {
            // Voltage and current are taken for every branch, so the next before can drive the
            // binding from them.
            branch.voltage = branch.wire.potentialDifference();
            branch.current = branch.wire.current() - branch.source;
            if (branch.binding != null) {
                // A binding is advanced only once per substep, by the branch that drives it.
                if (!branch.drivesBinding) continue;
                // An initializing step defers the binding rather than reporting a rejected step.
                if (held) branch.binding.defer();
                else branch.binding.after(oriented(branch, branch.voltage), oriented(branch, branch.current), step, total, seconds, accepted);
            } else if (branch.snapshot != null) {
                if (accepted) branch.micro.afterTick(frame.samples, branch.flipped ? branch.o2 : branch.o1, branch.flipped ? branch.o1 : branch.o2, step, total);
                else branch.snapshot.hold(!held);
            }
        }
    }

    /** The network is held by restoration this frame and is not solved. */
    public void defer(ElectricalNetwork network) {
        Work work = frame == null ? null : frame.networks.get(network);
        if (work == null) return;
        // Marking the Work rejected makes finish treat its bindings as not accepted.
        work.rejected = true;
        for (int ordinal : work.nodes) frame.unavailable[ordinal] = true;
        for (Branch branch : work.branches) {
            if (branch.binding != null && branch.drivesBinding) branch.binding.defer();
            if (branch.snapshot != null) {
                branch.snapshot.restoring();
                branch.snapshot.hold(false);
            }
        }
    }

    /** The network's solve threw: its nodes read unavailable and its CEE state is rolled back. */
    public void solveFailure(ElectricalNetwork network, Throwable error) {
        Work work = frame == null ? null : frame.networks.get(network);
        if (work == null) return;
        work.rejected = true;
        // Both flags are set, so these nodes never count as initializing in the results.
        for (int ordinal : work.nodes) frame.unavailable[ordinal] = frame.failing[ordinal] = true;
        for (Branch branch : work.branches)
            if (branch.snapshot != null) branch.snapshot.hold(true);
        history.record("PG solve failed for a CEE circuit: " + error.getClass().getSimpleName() + ": " + error.getMessage(),
            level.getGameTime(), frames, work.nodes.size());
    }

    /**
     * Ends the frame: rejected state is restored, adapters finish, and the results wait for the
     * next commit.
     */
    public void finish() {
        Frame done = frame;
        if (done == null) return;
        // frame is cleared first, so later calls for this frame find no Work and abortFrame would
        // refer to last.
        frame = null;
        Set<CeeAdapters.Binding> finished = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Branch branch : done.branches) {
            Work work = done.networks.get(branch.wire.getNetwork());
            // A binding counts as accepted only if the network of its first branch solved every
            // substep. A branch whose wire has no network, or whose network has no Work, is not
            // accepted.
            boolean accepted = work != null && !work.rejected;
            // Each binding is finished once, even when several branches share it.
            if (branch.binding != null && finished.add(branch.binding)) {
                try {
                    branch.binding.finish(accepted);
                } catch (RuntimeException failure) {
                    // A finish that throws is answered with abort, and the failed check below
                    // still runs.
                    branch.binding.abort();
                }
                if (branch.binding.failed()) {
                    done.unavailable[branch.o1] = done.failing[branch.o1] = true;
                    done.unavailable[branch.o2] = done.failing[branch.o2] = true;
                    branch.binding.failureReason().ifPresent(reason -> history.record(reason, level.getGameTime(), frames, 2));
                }
            }
            // Snapshots held by a rejected, deferred or failed step are rolled back here.
            if (branch.snapshot != null && branch.snapshot.held()) branch.snapshot.restore();
        }
        // These results replace any that were never committed.
        pending = results(done);
        last = done;
    }

    /**
     * Rolls every checkpoint back and publishes the frame as unavailable. A frame that failed while
     * it was built has no checkpoints yet; the last frame's circuit is published as unavailable.
     */
    public void abortFrame() {
        Frame done = frame != null ? frame : last;
        // Before any frame has been built, there is nothing to publish.
        if (done == null) return;
        // Only an open frame still has bindings and snapshots to roll back; last was already
        // finished.
        if (frame != null) {
            Set<CeeAdapters.Binding> aborted = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Branch branch : done.branches) {
                if (branch.binding != null && aborted.add(branch.binding)) branch.binding.abort();
                if (branch.snapshot != null) branch.snapshot.restore();
            }
        }
        frame = null;
        Arrays.fill(done.unavailable, true);
        // With every node failing, none counts as initializing in the published results.
        Arrays.fill(done.failing, true);
        // last's arrays are overwritten, so aborting after a finished frame republishes that
        // circuit as unavailable.
        pending = results(done);
        last = done;
        history.record("Electrical frame aborted", level.getGameTime(), frames, done.pg.length);
    }

    /** Hands the last finished frame to CEE's modules; false when there was none. */
    public boolean commit() {
        // pending is cleared before CEE gets the results, so they are handed over at most once,
        // even if finishSimulation throws.
        BridgeSimulationResults results = pending;
        if (results == null) return false;
        pending = null;
        InfrastructureSavedData.load(level).ticker.finishSimulation(results);
        return true;
    }

    /**
     * Networks whose every region is tied to earth, so voltages in them share one reference.
     * Transformer windings stay apart, so a floating secondary keeps its network off earth.
     */
    public Set<ElectricalNetwork> physicalReferenceNetworks(Collection<ElectricalNetwork> networks) {
        Set<ElectricalNetwork> grounded = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ElectricalNetwork network : networks) {
            // Only couplings with exactly four coupled nodes count as windings: the first two
            // nodes form one winding and the last two the other.
            Map<TransformerCoupling, List<List<IElectricNode>>> windings = new IdentityHashMap<>();
            for (INode node : network.getNodes()) {
                if (!(node instanceof TransformerCoupling transformer)) continue;
                List<IElectricNode> coupled = new ArrayList<>(transformer.coupledNodes());
                if (coupled.size() == 4) windings.put(transformer, List.of(coupled.subList(0, 2), coupled.subList(2, 4)));
            }
            Collection<AbstractElectricWire> wires = ((ElectricalNetworkAccessor) network).wwpg$wires();
            Map<IElectricNode, ReferenceIslands.Region> regions = ReferenceIslands.partition(network, wires, Set.of(), windings);
            // A network counts only when it has at least one region and all of its regions are
            // grounded.
            if (!regions.isEmpty() && regions.values().stream().allMatch(region -> region.grounded)) grounded.add(network);
        }
        return grounded;
    }

    /** Why a CEE device terminal takes no part in the solve, if it does not. */
    public Optional<String> isolatedTerminalReason(BlockPos pos, int nativeId) {
        // Looked up by the terminal's CEE node; the answer reflects the last prepare.
        return Optional.ofNullable(isolated.get(new InWorldNode(nativeId, pos)));
    }

    /** Tells restoration which block each bridge-owned node belongs to. Server thread only. */
    public void restorationOwners() {
        owners.forEach((node, pos) -> RestorationCoordinator.owner(level, node, pos));
    }

    /** Retained warnings, newest first, for /wwpg errors. */
    public List<String> diagnostics() {
        return history.snapshot();
    }

    /**
     * Moves a pantograph's cut from one catenary span onto the next instead of removing it and cutting afresh: the
     * cut keeps its node, and the bridged pieces of both spans keep their PG wires, re-pointed to the pieces' new
     * ends, so the network is not rebuilt. Null when nothing moved (the caller then cuts afresh).
     */
    public AttachedNode moveCatenaryCut(WireSimulationState state, WireSimulationState.WireCutHandle handle,
                                        AttachedNode node, ConnectionEntry from, ConnectionEntry to, float point) {
        // Nothing is moved when a node or span is missing or both spans are the same; the caller
        // then cuts afresh.
        if (node == null || from == null || to == null || from == to) return null;
        // The pieces of both spans are taken before and after the transfer, so repoint sees every
        // piece that changed.
        List<DirectionalNodeConnection> before = new ArrayList<>(pieces(state, from, from.cuts));
        before.addAll(pieces(state, to, to.cuts));
        // A refused transfer changes nothing and returns null.
        if (!((MovingWireCuts) state).wwpg$transferCut(handle, node, from, to, point)) return null;
        List<DirectionalNodeConnection> after = new ArrayList<>(pieces(state, from, from.cuts));
        after.addAll(pieces(state, to, to.cuts));
        repoint(before, after);
        return node;
    }

    /**
     * Called just before CEE moves a cut along its span: when the cut passes another cut on that span the pieces
     * between them change ends, and their PG wires are re-pointed here so the network is not rebuilt.
     */
    public void noteCatenaryRelocation(ConnectionEntry connection, AttachedNode node, float point) {
        if (connection == null || node == null || !Float.isFinite(point)) return;
        WireSimulationState state = InfrastructureSavedData.load(level).wireSimulationState;
        // A copy of the span's cuts with this node's point replaced and clamped to 0 to 1, e.g.
        // 1.3 becomes 1 and -0.2 becomes 0. The span itself is not changed here.
        List<WireSimulationState.CutWireEntry> cuts = new ArrayList<>(connection.cuts);
        boolean found = false;
        for (int index = 0; index < cuts.size(); index++) {
            WireSimulationState.CutWireEntry cut = cuts.get(index);
            if (!cut.node().equals(node)) continue;
            cuts.set(index, new WireSimulationState.CutWireEntry(node, Math.max(0f, Math.min(1f, point)), cut.handle(), cut.originalList()));
            found = true;
        }
        // A node that is not a cut of this span needs no re-pointing.
        if (!found) return;
        // Sorting by point gives the piece order after the move, which is compared with the
        // current order.
        cuts.sort(Comparator.comparingDouble(WireSimulationState.CutWireEntry::point));
        // If cut X passes cut Y on span A–B, the pieces go from A–X, X–Y, Y–B to A–Y, Y–X, X–B,
        // and all three wires are re-pointed in that order.
        repoint(pieces(state, connection, connection.cuts), pieces(state, connection, cuts));
    }

    /**
     * Whether the node reads unavailable in these results only because its network was still initializing (held
     * while it settles after a new contact or cut); false for an available node and for a real failure, a network
     * held by restoration, a rejected branch or an aborted frame.
     */
    public boolean initializingContact(SimulationResults results, Node node) {
        return results != null && results == initializingIn && initializing.contains(node);
    }

    /** A span's pieces as the assembler emits them: from node1 through its cuts, in order, to node2. */
    private static List<DirectionalNodeConnection> pieces(WireSimulationState state, ConnectionEntry entry,
                                                          List<WireSimulationState.CutWireEntry> cuts) {
        InWorldNodeConnection ends = null;
        // The span's end nodes are found by scanning every connection for this exact entry; an
        // unknown entry gives no pieces.
        for (Map.Entry<InWorldNodeConnection, ConnectionEntry> wire : state.getAllConnections())
            if (wire.getValue() == entry) ends = wire.getKey();
        if (ends == null) return List.of();
        List<DirectionalNodeConnection> pieces = new ArrayList<>();
        // With cuts C1 and C2, the pieces are node1–C1, C1–C2 and C2–node2.
        Node previous = ends.node1();
        for (WireSimulationState.CutWireEntry cut : cuts) {
            pieces.add(new DirectionalNodeConnection(previous, cut.node()));
            previous = cut.node();
        }
        pieces.add(new DirectionalNodeConnection(previous, ends.node2()));
        return pieces;
    }

    /**
     * Gives the wires of the pieces that went to the pieces that came, in order. A wire whose new ends are not
     * nodes of its network keeps its old place, and the next prepare replaces it as usual.
     */
    private void repoint(List<DirectionalNodeConnection> before, List<DirectionalNodeConnection> after) {
        List<DirectionalNodeConnection> gone = new ArrayList<>(before), made = new ArrayList<>(after);
        // gone keeps only the pieces that disappear and made only those that appear, each in its
        // list order.
        gone.removeAll(after);
        made.removeAll(before);
        // Pieces are paired by position, so differing counts leave every wire where it is.
        if (gone.size() != made.size()) return;
        WorldNetworks world = GlobalElectricNetworks.getWorldNetworks(level);
        Map<BranchKey, Branch> moved = new LinkedHashMap<>();
        for (DirectionalNodeConnection piece : gone) {
            // Only the first branch of a piece, occurrence 1, is moved.
            BranchKey key = new BranchKey(piece, 1);
            moved.put(key, branches.remove(key));
        }
        int index = 0;
        for (Map.Entry<BranchKey, Branch> entry : moved.entrySet()) {
            DirectionalNodeConnection piece = made.get(index++);
            Branch branch = entry.getValue();
            // A piece that had no wire is skipped, but it still uses up its partner in made.
            if (branch == null) continue;
            // Ends are looked up without creating nodes, and a missing end is handled like a
            // refused reconnect.
            OwnedFloatingNode a = existing(world, piece.node1()), b = existing(world, piece.node2());
            try {
                if (a == null || b == null) throw new IllegalArgumentException("Catenary piece end has no PG node");
                branch.wire.reconnect(world.globalGraph, a, b);
                branch.a = a;
                branch.b = b;
                branches.put(new BranchKey(piece, 1), branch);
            } catch (IllegalArgumentException refused) {
                // The branch goes back under its old key.
                branches.put(entry.getKey(), branch);
            }
        }
    }

    /** The PG node a CEE node already has, or null. */
    private OwnedFloatingNode existing(WorldNetworks world, Node node) {
        // Like node, but never creates a PG node.
        if (node instanceof InWorldNode terminal)
            return world.globalExternalNodes.get(new BlockWireEndpoint(terminal.sourcePos(), terminal.id()));
        return internal.get(node);
    }

    private OwnedFloatingNode node(WorldNetworks world, Node node) {
        // A CEE node at a block terminal is the terminal's own PG node, shared with PG wires.
        if (node instanceof InWorldNode terminal)
            return world.globalExternalNodes.computeIfAbsent(new BlockWireEndpoint(terminal.sourcePos(), terminal.id()), OwnedFloatingNode::new);
        // An internal CEE node keeps the same PG node across frames while it stays in the circuit;
        // otherwise prepare drops it from internal.
        return internal.computeIfAbsent(node, key -> new BridgeEndpoint(key).node);
    }

    /** An owned node belongs to the block of the first terminal it is wired to. */
    private void owner(OwnedFloatingNode node, Node cee, Node otherCee) {
        // Only bridge-owned nodes of non-terminal CEE nodes next to a terminal qualify. The first
        // such terminal is kept in owners for the node's whole life.
        if (!(cee instanceof InWorldNode) && otherCee instanceof InWorldNode terminal && node.endpoint instanceof BridgeEndpoint)
            owners.putIfAbsent(node, terminal.sourcePos());
    }

    private void reject(Node node, String reason) {
        // Only terminals are recorded, each once per frame, and the first reason wins.
        if (node instanceof InWorldNode terminal && isolated.putIfAbsent(terminal, reason) == null)
            history.record("CEE terminal " + terminal.sourcePos().toShortString() + "/" + terminal.id() + " isolated: " + reason,
                level.getGameTime(), frames, 1);
    }

    /**
     * Adapted properties are stamped through their binding's snapshot; built-in micro-ticking
     * ones are checkpointed and ticked directly; plain ones are stamped as they are.
     */
    private static void bind(Branch branch, ElectricalProperties properties, CeeAdapters.Session session, NativeCeeCheckpoint.Frame checkpoints) {
        // A kept branch may come back with other properties, so everything bound last frame is
        // reset first.
        branch.binding = null;
        branch.micro = null;
        branch.flipped = false;
        branch.snapshot = null;
        // Without adapters, no capture is tried. A captured property is stamped through the
        // adapter's own properties and may be the inverted view of the binding's source.
        Optional<CeeAdapters.Captured> captured = session.hasAdapters() ? session.capture(properties) : Optional.empty();
        if (captured.isPresent()) {
            branch.binding = captured.get().binding();
            branch.inverted = captured.get().inverted();
            branch.properties = captured.get().properties();
            return;
        }
        branch.properties = properties;
        // A branch may carry the inverted view of a micro-ticking property; its state is then
        // ticked with the branch's nodes swapped.
        ElectricalProperties forward = (Object) properties instanceof MicroTickingElectricalProperties ? properties : properties.invert();
        if ((Object) forward instanceof MicroTickingElectricalProperties micro) {
            branch.micro = micro;
            branch.flipped = forward != properties;
            // Only micro-ticking branches get a native checkpoint.
            branch.snapshot = checkpoints.capture(micro);
        }
    }

    /** Voltage or current in the orientation of the binding's source property. */
    private static double oriented(Branch branch, double value) {
        // For an inverted branch, a voltage of 5 V reaches the binding as -5 V.
        return branch.inverted ? -value : value;
    }

    private void remove(WorldNetworks world, Branch branch) {
        // The network is read before removal and then queued for island discovery, because losing
        // a wire can split it.
        ElectricalNetwork network = branch.wire.getNetwork();
        OwnedWireRemoval.remove(branch.wire, world.globalGraph);
        if (network != null) world.scheduleIslandDiscovery(network);
    }

    private BridgeSimulationResults results(Frame done) {
        // Each ordered pair sums its branches: two parallel 0.2 A branches from A to B give 0.4 A
        // from A to B and -0.4 A from B to A.
        Object2DoubleOpenHashMap<DirectionalNodeConnection> currents = new Object2DoubleOpenHashMap<>();
        for (Branch branch : done.branches) {
            // Current leaving each end into the branch; parallel branches add up.
            currents.addTo(branch.connection, branch.current);
            currents.addTo(branch.connection.reversed(), -branch.current);
        }
        Set<Node> unavailable = new HashSet<>();
        Set<Node> settling = new HashSet<>();
        for (int ordinal = 0; ordinal < done.nodes.length; ordinal++) {
            if (done.unavailable[ordinal]) unavailable.add(done.nodes[ordinal]);
            // A node counts as initializing only when it is unavailable, was held while settling,
            // never failed and had no rejected branch.
            if (done.unavailable[ordinal] && done.settling[ordinal] && !done.failing[ordinal] && !done.rejected.contains(ordinal))
                settling.add(done.nodes[ordinal]);
        }
        BridgeSimulationResults published = BridgeSimulationResults.takeOwnershipOfCurrents(done.samples, done.context.substeps(), currents,
            done.builder, done.infrastructure, unavailable);
        // initializing is tied to these published results, so an older results object never
        // matches.
        initializing = settling;
        initializingIn = published;
        return published;
    }

    /**
     * Identifies a CEE branch across frames by its ordered node pair and its occurrence among
     * parallel branches on that pair.
     */
    private record BranchKey(DirectionalNodeConnection connection, int occurrence) {}

    /** One CEE branch and the PG wire that carries it. */
    private static final class Branch {
        /** Re-pointed when a catenary cut moves between spans. */
        OwnedFloatingNode a, b;
        /**
         * The PG wire is made once per Branch and kept while the branch is kept; re-pointing moves
         * it but never replaces it.
         */
        final PropertyCurrentSourceWire wire;
        /**
         * connection and the ordinals o1 and o2 are set anew on every prepare that keeps the
         * branch.
         */
        DirectionalNodeConnection connection;
        int o1, o2;
        ElectricalProperties properties;
        /**
         * Set when an adapter captured the property. inverted flips values into the binding's
         * orientation, and drivesBinding marks the one branch that advances the shared binding.
         */
        CeeAdapters.Binding binding;
        boolean inverted, drivesBinding;
        /**
         * Set for built-in micro-ticking properties only; flipped means the node ordinals are
         * swapped when it ticks.
         */
        MicroTickingElectricalProperties micro;
        boolean flipped;
        /**
         * Checkpoint of micro; after bind it is null exactly when micro is null.
         */
        NativeCeeCheckpoint.Snapshot snapshot;
        /** Norton current of this substep, driven out of the branch into node a. */
        double source;
        /**
         * Potential difference and branch current after the last solved substep; they carry into
         * the next frame with the branch.
         */
        double voltage, current;

        Branch(WorldNetworks world, OwnedFloatingNode a, OwnedFloatingNode b) {
            this.a = a;
            this.b = b;
            // Joins both nodes into one network first, then connects the wire in the global graph
            // and adds it to that network.
            ElectricalNetwork network = world.prepareForConnection(a, b);
            wire = new PropertyCurrentSourceWire(a, b, 0.0);
            world.globalGraph.connect(a, b, wire);
            network.addWire(wire);
        }

        /**
         * Stamps the properties as a conductance in parallel with a current source; an ideal
         * voltage source becomes its Norton equivalent.
         */
        void stamp() {
            double conductance = properties.conductance();
            boolean ideal = properties.isVoltageSource();
            // Non-finite values, values above 1e6, and ideal sources with no positive conductance
            // all give 1e6. For example, an ideal source whose voltageSource() is 10, with
            // conductance 0, is stamped as 1e6 S in parallel with 1e7 A.
            if (!Double.isFinite(conductance) || conductance > MAX_CONDUCTANCE || ideal && conductance <= 0) conductance = MAX_CONDUCTANCE;
            // A negative conductance is stamped as 0.
            if (conductance < 0) conductance = 0;
            source = ideal ? properties.voltageSource() * conductance : properties.currentSource();
            // source is kept on the branch so that after can take it off the wire's current.
            if (!Double.isFinite(source)) source = 0;
            wire.setConductance(conductance);
            wire.setCurrent(source);
        }
    }

    /** Per-network part of one frame. */
    private static final class Work {
        /**
         * Branches whose wire is in this network, and the ordinals of the nodes it solves.
         */
        final List<Branch> branches = new ArrayList<>();
        final List<Integer> nodes = new ArrayList<>();
        /**
         * Set when any substep was rejected, or when the network was deferred or failed; finish
         * then treats its bindings as not accepted.
         */
        boolean rejected;
    }

    private static final class Frame {
        final InfrastructureSavedData infrastructure;
        final CircuitBuilder builder;
        final TickContext context;
        final List<Branch> branches = new ArrayList<>();
        final Map<ElectricalNetwork, Work> networks = new LinkedHashMap<>();
        /** Ordinals of nodes whose branch could not be built. */
        final Set<Integer> rejected = new HashSet<>();
        /**
         * pg and nodes are indexed by node ordinal; samples is indexed by ordinal × substeps +
         * step.
         */
        OwnedFloatingNode[] pg;
        Node[] nodes;
        double[] samples;
        /**
         * Per ordinal: whether the node is reported unavailable to CEE.
         */
        boolean[] unavailable;
        /** Nodes of a network held while it initializes, and of one whose step failed or threw. */
        boolean[] settling, failing;

        Frame(InfrastructureSavedData infrastructure, CircuitBuilder builder, TickContext context) {
            this.infrastructure = infrastructure;
            this.builder = builder;
            this.context = context;
        }

        /**
         * Creates a network's Work the first time it is asked for.
         */
        Work work(ElectricalNetwork network) {
            return networks.computeIfAbsent(network, ignored -> new Work());
        }
    }

    /** Invisible endpoint of a PG node the bridge owns for a CEE node inside a circuit. */
    private static final class BridgeEndpoint implements IWireEndpoint {
        /**
         * The endpoint makes its own PG node, so each internal CEE node has exactly one.
         */
        final OwnedFloatingNode node = new OwnedFloatingNode(this);
        private final Node cee;

        BridgeEndpoint(Node cee) {
            this.cee = cee;
        }

        @Override public OwnedFloatingNode getNode(Level world) { return node; }

        /**
         * Joining a network adds the bridge's node directly.
         */
        @Override public void joinNetwork(Level world, ElectricalNetwork network) { network.addNode(node); }

        /** Never placed in the world or saved, so these throw like any internal endpoint. */
        @Override public Vec3 getExactPosition(Level world) { throw new UnsupportedOperationException("Internal CEE node " + cee); }

        @Override public WireEndpointType type() { throw new UnsupportedOperationException("Internal CEE node is not a physical endpoint"); }

        @Override public void read(CompoundTag tag) { throw new UnsupportedOperationException(); }

        @Override public void write(CompoundTag tag) { throw new UnsupportedOperationException(); }
    }
}
