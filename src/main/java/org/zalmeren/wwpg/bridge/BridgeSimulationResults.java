/*
 * Wraps solver results so that a given set of nodes reads as unavailable. At construction, their
 * voltage samples and any current touching them are overwritten with NaN before reaching
 * SimulationResults. Every voltage, current and heat-loss query involving them then returns NaN.
 * Lookup by Node uses a copied set, while lookup by node ID uses a boolean array indexed by the
 * builder's node ordinals. The public constructor copies the current map, while
 * takeOwnershipOfCurrents lets the caller hand over an open hash map that is masked in place.
 */
package org.zalmeren.wwpg.bridge;

import com.george_vi.electroenergetics.foundation.nodes.DirectionalNodeConnection;
import com.george_vi.electroenergetics.foundation.nodes.Node;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.WrappedIndexedNode;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import it.unimi.dsi.fastutil.objects.Object2DoubleMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public final class BridgeSimulationResults extends SimulationResults {
	/**
	 * Shared zero-length mask used when no node is unavailable; available(int) treats every
	 * ordinal past its length as available, so every ID passes.
	 */
	private static final boolean[] ALL_AVAILABLE = new boolean[0];

	private final Set<Node> unavailableNodes;
	private final boolean[] unavailableOrdinals;

	public BridgeSimulationResults(
		double[] nodeVoltageSamples,
		int nodeVoltageSampleRate,
		Object2DoubleMap<DirectionalNodeConnection> incidentCurrentFromNode,
		CircuitBuilder circuitBuilder,
		InfrastructureSavedData lookupTables,
		Set<Node> unavailableNodes
	) {
		this(nodeVoltageSamples, nodeVoltageSampleRate, incidentCurrentFromNode, circuitBuilder, lookupTables, unavailableNodes, false);
	}

	/**
	 * Masks the given map in place rather than copying it, so the caller's map ends up holding the
	 * NaN-masked currents.
	 */
	static BridgeSimulationResults takeOwnershipOfCurrents(
		double[] nodeVoltageSamples,
		int nodeVoltageSampleRate,
		Object2DoubleOpenHashMap<DirectionalNodeConnection> incidentCurrentFromNode,
		CircuitBuilder circuitBuilder,
		InfrastructureSavedData lookupTables,
		Set<Node> unavailableNodes
	) {
		return new BridgeSimulationResults(
			nodeVoltageSamples,
			nodeVoltageSampleRate,
			incidentCurrentFromNode,
			circuitBuilder,
			lookupTables,
			unavailableNodes,
			true
		);
	}

	private BridgeSimulationResults(
		double[] nodeVoltageSamples,
		int nodeVoltageSampleRate,
		Object2DoubleMap<DirectionalNodeConnection> incidentCurrentFromNode,
		CircuitBuilder circuitBuilder,
		InfrastructureSavedData lookupTables,
		Set<Node> unavailableNodes,
		boolean takeOwnership
	) {
		super(
			maskSamples(nodeVoltageSamples, nodeVoltageSampleRate, circuitBuilder, unavailableNodes),
			nodeVoltageSampleRate,
			maskCurrents(incidentCurrentFromNode, unavailableNodes, takeOwnership),
			circuitBuilder,
			lookupTables
		);

		this.unavailableNodes = Set.copyOf(unavailableNodes);
		// The array is sized to the node count so each ordinal from allNodes has a slot; with no
		// unavailable nodes no array is allocated.
		unavailableOrdinals = unavailableNodes.isEmpty() ? ALL_AVAILABLE : new boolean[circuitBuilder.allNodes().size()];

		if (!unavailableNodes.isEmpty())
			for (WrappedIndexedNode wrapped : circuitBuilder.allNodes())
				unavailableOrdinals[wrapped.ordinal] = unavailableNodes.contains(wrapped.node);
	}

	public boolean allAvailable() {
		return unavailableNodes.isEmpty();
	}

	public boolean available(Node node) {
		return !unavailableNodes.contains(node);
	}

	public boolean available(Node node1, Node node2) {
		return available(node1) && available(node2);
	}

	@Override
	public int getNodeID(Node node, int guessedID) {
		List<WrappedIndexedNode> nodeList = circuitBuilder.allNodes();
		// Returns the guess only when it is in range and names the same node; otherwise falls back
		// to the superclass lookup with no guess.
		if (guessedID >= 0 && guessedID < nodeList.size() && nodeList.get(guessedID).node.equals(node))
			return guessedID;
		return super.getNodeID(node, -1);
	}

	private boolean available(int nodeOrdinal) {
		// IDs outside the mask, including negative ones, count as available and are left to the
		// superclass to handle.
		return nodeOrdinal < 0 || nodeOrdinal >= unavailableOrdinals.length || !unavailableOrdinals[nodeOrdinal];
	}

	@Override
	public double getVoltageAt(Node n) {
		return available(n) ? super.getVoltageAt(n) : Double.NaN;
	}

	@Override
	public double getVoltageAt(int nodeID) {
		return available(nodeID) ? super.getVoltageAt(nodeID) : Double.NaN;
	}

	@Override
	public double getVoltageAt(Node pos1, Node pos2) {
		return available(pos1, pos2) ? super.getVoltageAt(pos1, pos2) : Double.NaN;
	}

	@Override
	public double getVoltageAt(int nodeID1, int nodeID2) {
		return available(nodeID1) && available(nodeID2) ? super.getVoltageAt(nodeID1, nodeID2) : Double.NaN;
	}

	@Override
	public double getVoltageAtSqr(Node pos1, Node pos2) {
		return available(pos1, pos2) ? super.getVoltageAtSqr(pos1, pos2) : Double.NaN;
	}

	@Override
	public double getVoltageAtSqr(int pos1, int pos2) {
		return available(pos1) && available(pos2) ? super.getVoltageAtSqr(pos1, pos2) : Double.NaN;
	}

	@Override
	public double getCurrentThrough(Node pos1, Node pos2) {
		return available(pos1, pos2) ? super.getCurrentThrough(pos1, pos2) : Double.NaN;
	}

	@Override
	public double getHeatLoss(Node pos1, Node pos2) {
		return available(pos1, pos2) ? super.getHeatLoss(pos1, pos2) : Double.NaN;
	}

	/**
	 * Samples are stored in one block of sampleRate values per node ordinal; for sampleRate 4 and
	 * ordinal 2 the block is indices 8 to 11, since the fill's end index 12 is exclusive. The
	 * input array is cloned first, so the caller's samples stay unchanged.
	 */
	private static double[] maskSamples(double[] samples, int sampleRate, CircuitBuilder builder, Set<Node> unavailableNodes) {
		double[] masked = samples.clone();
		if (!unavailableNodes.isEmpty())
			for (WrappedIndexedNode wrapped : builder.allNodes())
				if (unavailableNodes.contains(wrapped.node))
					Arrays.fill(masked, wrapped.ordinal * sampleRate, (wrapped.ordinal + 1) * sampleRate, Double.NaN);
		return masked;
	}

	private static Object2DoubleMap<DirectionalNodeConnection> maskCurrents(
		Object2DoubleMap<DirectionalNodeConnection> currents,
		Set<Node> unavailableNodes,
		boolean takeOwnership
	) {
		Object2DoubleMap<DirectionalNodeConnection> masked = takeOwnership ? currents : new Object2DoubleOpenHashMap<>(currents);
		if (!unavailableNodes.isEmpty())
			for (var iterator = masked.object2DoubleEntrySet().iterator(); iterator.hasNext(); ) {
				Object2DoubleMap.Entry<DirectionalNodeConnection> entry = iterator.next();
				// A connection is blanked if either end is unavailable; the entry stays in the map
				// with a NaN value rather than being removed.
				if (unavailableNodes.contains(entry.getKey().node1()) || unavailableNodes.contains(entry.getKey().node2()))
					entry.setValue(Double.NaN);
			}
		return masked;
	}
}
