/*
 * A current-source wire that can be moved onto two other nodes of the same network without being
 * rebuilt. reconnect validates both new nodes with assigned, then marks the network dirty and
 * re-links the wire in the graph. internalPower is recomputed from the potential difference when
 * the conductance is usable.
 */
package org.zalmeren.wwpg.bridge;

import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.NetworkGraph;
import org.patryk3211.powergrid.electricity.sim.node.CurrentSourceWire;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;

/** Current source wire whose end nodes can be exchanged within its network. */
public final class PropertyCurrentSourceWire extends CurrentSourceWire {
    public PropertyCurrentSourceWire(IElectricNode node1, IElectricNode node2, double conductance) {
        super(node1, node2, conductance);
    }

    void reconnect(NetworkGraph graph, IElectricNode newNode1, IElectricNode newNode2) {
        // Resolve ownership before mutation: a rejected exchange leaves
        // the old branch intact.
        if (!assigned(network, newNode1) || !assigned(network, newNode2))
            throw new IllegalArgumentException("Catenary handover changed electrical ownership");
        // The old graph edge is removed through the old endpoints, so it has to happen before
        // node1 and node2 are overwritten.
        network.setDirty();
        graph.disconnect(node1, node2, this);
        node1 = newNode1;
        node2 = newNode2;
        graph.connect(newNode1, newNode2, this);
    }

    static boolean assigned(ElectricalNetwork owner, IElectricNode node) {
        // A node counts only if it points to this network, sits at its own index in the node list
        // and is not a leaf; a stale or out-of-range index fails.
        return owner != null && node != null && node.getNetwork() == owner && node.getIndex() >= 0
            && node.getIndex() < owner.getNodes().size()
            && owner.getNodes().get(node.getIndex()) == node && !owner.isLeaf(node);
    }

    @Override public double internalPower() {
        // With a finite positive conductance, power is V² times conductance.
        if (network == null) return super.internalPower();
        double currentConductance = conductance();
        // NaN, infinite, zero or negative conductance defers to the parent's computation.
        if (!Double.isFinite(currentConductance) || currentConductance <= 0) return super.internalPower();
        double difference = potentialDifference();
        // Example: a difference of 2 at conductance 0.5 gives 2 × 0.5 × 2 = 2.
        return difference * currentConductance * difference;
    }
}
