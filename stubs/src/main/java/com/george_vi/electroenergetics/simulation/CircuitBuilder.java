/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.george_vi.electroenergetics.devices.device.SimulatedDevice;
import com.george_vi.electroenergetics.foundation.nodes.Node;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

/**
 * One tick's circuit: branches, each an {@link ElectricalProperties} between two nodes, and the nodes they touch
 * in the order they first appear. Parallel branches stay separate. It is not solved here.
 */
public class CircuitBuilder {
    private final List<WrappedIndexedNode> nodes = new ArrayList<>();
    private final Map<Node, WrappedIndexedNode> byNode = new HashMap<>();
    private final List<Branch> branches = new ArrayList<>();

    /** A branch; {@code device} is the device it belongs to, null for a wire. */
    public record Branch(Node node1, Node node2, ElectricalProperties properties, SimulatedDevice device) {}

    public void addBranch(Node node1, Node node2, ElectricalProperties properties, SimulatedDevice device) {
        if (node1.equals(node2)) throw new IllegalArgumentException("A branch needs two different nodes: " + node1);
        addNode(node1);
        addNode(node2);
        branches.add(new Branch(node1, node2, properties, device));
    }

    public WrappedIndexedNode addNode(Node node) {
        return byNode.computeIfAbsent(node, key -> {
            WrappedIndexedNode wrapped = new WrappedIndexedNode(key, nodes.size());
            nodes.add(wrapped);
            return wrapped;
        });
    }

    /** The ordinal of the node, or -1 when it is not in the circuit. */
    public int getNodeID(Node node) {
        WrappedIndexedNode wrapped = byNode.get(node);
        return wrapped == null ? -1 : wrapped.ordinal;
    }

    public List<WrappedIndexedNode> allNodes() { return Collections.unmodifiableList(nodes); }

    public List<Branch> branches() { return Collections.unmodifiableList(branches); }
}
