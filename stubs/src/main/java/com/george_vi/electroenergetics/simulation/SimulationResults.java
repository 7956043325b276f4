/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation;

import com.george_vi.electroenergetics.foundation.nodes.DirectionalNodeConnection;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.Node;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import it.unimi.dsi.fastutil.objects.Object2DoubleMap;
import net.minecraft.core.BlockPos;

/**
 * A solved tick. Each node has {@code nodeVoltageSampleRate} voltage samples, one per substep, at
 * {@code samples[ordinal * rate + step]}; a node's voltage is its last sample. Currents are per pair of nodes, the
 * current leaving node1 towards node2 through the branches between them. A node not in the circuit reads 0.
 */
public class SimulationResults {
    protected final double[] nodeVoltageSamples;
    protected final int nodeVoltageSampleRate;
    protected final Object2DoubleMap<DirectionalNodeConnection> incidentCurrentFromNode;
    protected final CircuitBuilder circuitBuilder;
    protected final InfrastructureSavedData lookupTables;

    public SimulationResults(double[] nodeVoltageSamples, int nodeVoltageSampleRate,
                             Object2DoubleMap<DirectionalNodeConnection> incidentCurrentFromNode,
                             CircuitBuilder circuitBuilder, InfrastructureSavedData lookupTables) {
        this.nodeVoltageSamples = nodeVoltageSamples;
        this.nodeVoltageSampleRate = nodeVoltageSampleRate;
        this.incidentCurrentFromNode = incidentCurrentFromNode;
        this.circuitBuilder = circuitBuilder;
        this.lookupTables = lookupTables;
    }

    /** The node's ordinal; the guess is used when it names this node. -1 when the node is not in the circuit. */
    public int getNodeID(Node node, int guessedID) {
        var nodes = circuitBuilder.allNodes();
        if (guessedID >= 0 && guessedID < nodes.size() && nodes.get(guessedID).node.equals(node)) return guessedID;
        return circuitBuilder.getNodeID(node);
    }

    private boolean present(int nodeID) {
        return nodeID >= 0 && (nodeID + 1) * nodeVoltageSampleRate <= nodeVoltageSamples.length;
    }

    private double sample(int nodeID, int step) {
        return present(nodeID) ? nodeVoltageSamples[nodeID * nodeVoltageSampleRate + step] : 0.0;
    }

    public double getVoltageAt(Node n) { return getVoltageAt(getNodeID(n, -1)); }

    public double getVoltageAt(int nodeID) { return sample(nodeID, nodeVoltageSampleRate - 1); }

    public double getVoltageAt(Node pos1, Node pos2) { return getVoltageAt(getNodeID(pos1, -1), getNodeID(pos2, -1)); }

    public double getVoltageAt(int nodeID1, int nodeID2) { return getVoltageAt(nodeID1) - getVoltageAt(nodeID2); }

    /** The voltage between nodes id1 and id2 of the block at pos. */
    public double getVoltageAt(BlockPos pos, int id1, int id2) {
        return getVoltageAt(new InWorldNode(id1, pos), new InWorldNode(id2, pos));
    }

    public double getVoltageAtSqr(Node pos1, Node pos2) {
        return getVoltageAtSqr(getNodeID(pos1, -1), getNodeID(pos2, -1));
    }

    /** The mean of the squared voltage between the nodes over the tick's samples. */
    public double getVoltageAtSqr(int pos1, int pos2) {
        double sum = 0;
        for (int step = 0; step < nodeVoltageSampleRate; step++) {
            double difference = sample(pos1, step) - sample(pos2, step);
            sum += difference * difference;
        }
        return nodeVoltageSampleRate == 0 ? 0 : sum / nodeVoltageSampleRate;
    }

    public double getCurrentThrough(Node pos1, Node pos2) {
        return incidentCurrentFromNode.getDouble(new DirectionalNodeConnection(pos1, pos2));
    }

    /** Power taken by the branches between the nodes. */
    public double getHeatLoss(Node pos1, Node pos2) {
        return getVoltageAt(pos1, pos2) * getCurrentThrough(pos1, pos2);
    }
}
