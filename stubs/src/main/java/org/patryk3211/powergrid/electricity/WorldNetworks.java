/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.Level;

import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.GraphedElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.NetworkGraph;
import org.patryk3211.powergrid.electricity.sim.PerformanceCounter;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLine;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.BaseWireEntity;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;

/**
 * The networks of one world, the graph of everything wired in it, the nodes of wire endpoints, and the wire
 * parts with the lines made of them. The networks are solved by whoever ticks them; the networks queued for
 * island discovery are split by whoever drains the queue.
 */
public class WorldNetworks {
    /** The world; null for networks made outside one. */
    public final Level world;
    public final NetworkGraph globalGraph = new NetworkGraph();
    public final Set<ElectricalNetwork> subnetworks = new LinkedHashSet<>();
    public final Map<IWireEndpoint, OwnedFloatingNode> globalExternalNodes = new HashMap<>();
    public final Map<UUID, TransmissionLine> transmissionLines = new LinkedHashMap<>();
    private final Map<OwnedFloatingNode, Set<TransmissionLinePart>> partNodeMap = new IdentityHashMap<>();
    private final Map<PartId, TransmissionLinePart> lineParts = new HashMap<>();
    private final Set<ElectricalNetwork> islandDiscoveryQueue = new LinkedHashSet<>();
    private final PerformanceCounter perf = new PerformanceCounter();
    /** The least resistance of a line that may weakly couple two networks. */
    public static final double WEAK_COUPLING_OHMS = 1;

    public WorldNetworks() {
        this(null);
    }

    public WorldNetworks(Level world) {
        this.world = world;
    }

    /** How a wire part is known across saves. */
    public sealed interface PartId permits SimpleId, ComplexId {}

    /** The part of a wire entity that makes one part. */
    public record SimpleId(UUID id) implements PartId {}

    /** One of several parts of a wire entity. */
    public record ComplexId(UUID id, int sub) implements PartId {}

    /**
     * A line can stand between two networks as a port pair only if its resistance is finite and at least
     * {@link #WEAK_COUPLING_OHMS}: then the line itself sets its current, and the far end's last voltage serves. A
     * wire between blocks (a hundredth of an ohm a block) stays in one network with both its ends.
     */
    public static boolean canWeakCouple(TransmissionLine line) {
        double resistance = line.getResistance();
        return resistance >= WEAK_COUPLING_OHMS && Double.isFinite(resistance);
    }

    public ElectricalNetwork newNetwork() {
        ElectricalNetwork network = new GraphedElectricalNetwork(globalGraph, subnetworks);
        subnetworks.add(network);
        return network;
    }

    /** Queues a network to be split into its connected islands; null is ignored. */
    public void scheduleIslandDiscovery(ElectricalNetwork network) {
        if (network != null) islandDiscoveryQueue.add(network);
    }

    /**
     * Brings two nodes into one network before something joins them: a node without a network joins the
     * other's (a new one if neither has one), and of two networks the smaller is merged into the larger.
     * Returns the network both are in.
     */
    public ElectricalNetwork prepareForConnection(IElectricNode first, IElectricNode second) {
        ElectricalNetwork a = first.getNetwork(), b = second.getNetwork();
        if (a == null && b == null) {
            a = newNetwork();
            join(first, a);
        }
        if (a == null) {
            join(first, b);
            return b;
        }
        if (b == null) {
            join(second, a);
            return a;
        }
        if (a == b) return a;
        ElectricalNetwork into = a.size() + a.getLeafs().size() >= b.size() + b.getLeafs().size() ? a : b;
        ElectricalNetwork from = into == a ? b : a;
        into.merge(from);
        subnetworks.remove(from);
        islandDiscoveryQueue.remove(from);
        from.cleanup();
        return into;
    }

    private void join(IElectricNode node, ElectricalNetwork network) {
        if (node instanceof OwnedFloatingNode owned && owned.endpoint != null && world != null)
            owned.endpoint.joinNetwork(world, network);
        if (node.getNetwork() != network) network.addNode(node);
    }

    public TransmissionLinePart getPart(PartId id) { return lineParts.get(id); }

    /** The wire parts that end at an endpoint's node, or null when it has none. */
    public Collection<TransmissionLinePart> findConnectedWires(IWireEndpoint endpoint) {
        OwnedFloatingNode node = endpoint.getNode(world);
        Set<TransmissionLinePart> parts = node == null ? null : partNodeMap.get(node);
        return parts == null || parts.isEmpty() ? null : parts;
    }

    /** The line that has this node between its parts, or null. */
    public TransmissionLine findLineMiddle(OwnedFloatingNode node) {
        for (TransmissionLine line : transmissionLines.values())
            for (int index = 0; index < line.segments.size() - 1; index++)
                if (line.segments.get(index).getNode2() == node) return line;
        return null;
    }

    /** Registers a node for an endpoint that has none of its own (a point along wires). */
    public void addAndMigrateNode(IWireEndpoint endpoint) {
        if (endpoint.getNode(world) == null) globalExternalNodes.computeIfAbsent(endpoint, OwnedFloatingNode::new);
    }

    /**
     * Walks the wires from an endpoint, adding every endpoint reached to visited and making a line for each part
     * that has none. False once an endpoint that is not valid in the world is reached.
     */
    public boolean traceTree(IWireEndpoint endpoint, Set<IWireEndpoint> visited) {
        if (!visited.add(endpoint)) return true;
        if (!endpoint.isValid(world)) return false;
        addAndMigrateNode(endpoint);
        OwnedFloatingNode node = endpoint.getNode(world);
        Set<TransmissionLinePart> parts = node == null ? null : partNodeMap.get(node);
        if (parts == null) return true;
        boolean valid = true;
        for (TransmissionLinePart part : new ArrayList<>(parts)) {
            IWireEndpoint other = part.getNode1() == node ? part.getEndpoint2() : part.getEndpoint1();
            valid &= traceTree(other, visited);
            if (part.getLine() == null) makeTransmissionLine(part);
        }
        return valid;
    }

    /**
     * Makes the part of a wire entity between two endpoints, or takes over the unowned part saved under its id,
     * and puts it into the networks as a line. Null when an endpoint has no node.
     */
    public ElectricWire makeTransmissionLine(IWireEndpoint first, IWireEndpoint second, BaseWireEntity wire, PartId id) {
        TransmissionLinePart part = lineParts.get(id);
        if (part != null && part.owner != null && part.owner != wire) part.remove();
        else if (part != null && part.getEndpoint1().equals(first) && part.getEndpoint2().equals(second)) {
            part.grab(wire, id);
            if (part.getLine() == null) makeTransmissionLine(part);
            return part;
        } else if (part != null) part.remove();
        OwnedFloatingNode node1 = first.getNode(world), node2 = second.getNode(world);
        if (node1 == null || node2 == null) return null;
        part = new TransmissionLinePart(this, first, second, node1, node2, wire.getResistance(), id);
        part.owner = wire;
        lineParts.put(id, part);
        partNodeMap.computeIfAbsent(node1, ignored -> new LinkedHashSet<>()).add(part);
        partNodeMap.computeIfAbsent(node2, ignored -> new LinkedHashSet<>()).add(part);
        makeTransmissionLine(part);
        return part;
    }

    /** Puts a part that has no line into the networks as a line of its own. */
    protected boolean makeTransmissionLine(TransmissionLinePart part) {
        if (part.getLine() != null) return false;
        OwnedFloatingNode node1 = part.getNode1(), node2 = part.getNode2();
        ElectricalNetwork network = prepareForConnection(node1, node2);
        TransmissionLine line = new TransmissionLine(this, node1, node2, part.getResistance());
        line.segments.add(part);
        part.attach(line);
        transmissionLines.put(line.getId(), line);
        network.addWire(line);
        globalGraph.connect(node1, node2, line);
        return true;
    }

    /** Saves a part under a new id. */
    public void renamePart(TransmissionLinePart part, PartId id) {
        if (lineParts.get(part.persistentOwnerId) == part) lineParts.remove(part.persistentOwnerId);
        part.persistentOwnerId = id;
        lineParts.put(id, part);
    }

    /** Takes a part and its line out of the world; the line's network is queued for island discovery. */
    public void removePart(TransmissionLinePart part) {
        if (lineParts.get(part.persistentOwnerId) == part) lineParts.remove(part.persistentOwnerId);
        for (OwnedFloatingNode node : new OwnedFloatingNode[]{part.getNode1(), part.getNode2()}) {
            Set<TransmissionLinePart> parts = partNodeMap.get(node);
            if (parts != null && parts.remove(part) && parts.isEmpty()) partNodeMap.remove(node);
        }
        TransmissionLine line = part.getLine();
        if (line == null) return;
        part.attach(null);
        transmissionLines.remove(line.getId());
        globalGraph.disconnect(line.getNode1(), line.getNode2(), line);
        line.removePorts();
        ElectricalNetwork network = line.getNetwork();
        if (network != null) network.removeWire(line);
        scheduleIslandDiscovery(network);
        scheduleIslandDiscovery(part.getNode1().getNetwork());
        scheduleIslandDiscovery(part.getNode2().getNetwork());
    }

    /** The holder of an endpoint's node is gone: the wires on it are removed and the node leaves its network. */
    public void nodeHolderRemoved(OwnedFloatingNode node) {
        globalExternalNodes.values().remove(node);
        Set<TransmissionLinePart> parts = partNodeMap.get(node);
        if (parts != null)
            for (TransmissionLinePart part : new ArrayList<>(parts)) {
                if (part.owner != null) part.owner.kill();
                if (getPart(part.persistentOwnerId) == part || part.getLine() != null) part.remove();
            }
        partNodeMap.remove(node);
        scheduleIslandDiscovery(node.getNetwork());
        node.remove();
    }
}
