package org.zalmeren.wwpg.bridge;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.NetworkGraph;
import org.patryk3211.powergrid.electricity.sim.node.ICouplingNode;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.node.INetworkElement;
import org.patryk3211.powergrid.electricity.sim.node.INode;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLine;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePort;

public final class IndexedIslandDiscovery {
	private IndexedIslandDiscovery() {}

	/**
	 * Partitions one network into its connected components.  Weakly coupled transmission lines are collected
	 * only when their ends lie in different components; a line between two nodes of one component is kept
	 * as ordinary circuitry.  Transmission-line port couplings are collected for removal.
	 */
	public static List<Set<INetworkElement>> partition(
		WorldNetworks worldNetwork,
		ElectricalNetwork network,
		Set<TransmissionLine> weaklyCoupledLines,
		Set<INode> obsoleteTransmissionLinePorts
	) {
		return partition(
			worldNetwork.globalGraph,
			network,
			WorldNetworks::canWeakCouple,
			weaklyCoupledLines,
			obsoleteTransmissionLinePorts
		);
	}

	/**
	 * Partition over an explicit graph.
	 * A line stays collected only if its ends end up in different components.
	 */
	public static List<Set<INetworkElement>> partition(
		NetworkGraph graph,
		ElectricalNetwork network,
		Predicate<TransmissionLine> promotesWeaklyCoupledLine,
		Set<TransmissionLine> weaklyCoupledLines,
		Set<INode> obsoleteTransmissionLinePorts
	) {
		// Keyed by identity, so distinct nodes that compare equal stay separate.
		IdentityHashMap<IElectricNode, Integer> nodeComponents = new IdentityHashMap<>();
		ArrayList<Set<INetworkElement>> components = new ArrayList<>();
		ArrayDeque<IElectricNode> nodePending = new ArrayDeque<>();
		for (INode node : network.getNodes())
			if (node instanceof IElectricNode electric)
				nodePending.add(electric);
		// Leaves are seeds too, so a leaf unreachable from any node still gets its own component.
		nodePending.addAll(network.getLeafs());
		ArrayDeque<IElectricNode> walk = new ArrayDeque<>();

		while (!nodePending.isEmpty()) {
			IElectricNode seed = nodePending.removeFirst();
			// Seeds already reached by an earlier walk are skipped, which puts each node in
			// exactly one component.
			if (nodeComponents.containsKey(seed))
				continue;
			int componentId = components.size();
			Set<INetworkElement> component = new HashSet<>();
			components.add(component);
			// Nodes are marked when queued, so each is walked at most once.
			nodeComponents.put(seed, componentId);
			walk.add(seed);

			while (!walk.isEmpty()) {
				IElectricNode node = walk.removeFirst();
				component.add(node);
				for (AbstractElectricWire wire : graph.getWires(node)) {
					if (wire instanceof TransmissionLine line && promotesWeaklyCoupledLine.test(line)) {
						// Do not traverse this line, but queue its unvisited ends as seeds for further components.
						// If both ends end up in one component, the removeIf below adds the line back to it.
						weaklyCoupledLines.add(line);
						for (IElectricNode adjacent : line.coupledNodes())
							if (adjacent != null && !nodeComponents.containsKey(adjacent))
								nodePending.add(adjacent);
						continue;
					}
					component.add(wire);
					for (IElectricNode adjacent : wire.coupledNodes())
						if (adjacent != null && nodeComponents.putIfAbsent(adjacent, componentId) == null)
							walk.add(adjacent);
				}
				for (ICouplingNode coupling : graph.getCouplings(node)) {
					// Ports are collected for removal and join no component.
					if (coupling instanceof TransmissionLinePort) {
						obsoleteTransmissionLinePorts.add(coupling);
						continue;
					}
					component.add(coupling);
					for (IElectricNode adjacent : coupling.coupledNodes())
						if (adjacent != null && nodeComponents.putIfAbsent(adjacent, componentId) == null)
							walk.add(adjacent);
				}
			}
		}

		// A line whose ends are in the same component is kept there as a wire; only lines bridging
		// two components remain in the set.
		weaklyCoupledLines.removeIf(line -> {
			// If either end is missing from the map, the line stays in the set.
			Integer first = nodeComponents.get(line.getNode1());
			Integer second = nodeComponents.get(line.getNode2());
			if (first != null && first.equals(second)) {
				components.get(first).add(line);
				return true;
			}
			return false;
		});
		return components;
	}

	/** Destructively splits one network into a new network per component. */
	public static void run(WorldNetworks worldNetwork, ElectricalNetwork network) {
		Set<TransmissionLine> weaklyCoupledLines = Collections.newSetFromMap(new IdentityHashMap<>());
		Set<INode> obsoleteTransmissionLinePorts = Collections.newSetFromMap(new IdentityHashMap<>());
		List<Set<INetworkElement>> components =
			partition(worldNetwork, network, weaklyCoupledLines, obsoleteTransmissionLinePorts);
		// Ports are removed even when the network is not split.
		obsoleteTransmissionLinePorts.forEach(INode::remove);
		// With zero or one component the network is kept as it is.
		if (components.size() <= 1)
			return;

		for (Set<INetworkElement> component : components)
			worldNetwork.newNetwork().fromElements(component);

		for (TransmissionLine line : weaklyCoupledLines) {
			// Lines bridging two components belong to no new network, so each is detached before
			// makePortPair.
			line.setNetwork(null);
			line.makePortPair();
		}

		// The old network is cleared and dropped only after every new network has been built from
		// its elements.
		network.clear();
		worldNetwork.subnetworks.remove(network);
		network.cleanup();
	}
}
