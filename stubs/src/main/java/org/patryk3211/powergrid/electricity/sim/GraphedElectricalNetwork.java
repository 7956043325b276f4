/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim;

import org.patryk3211.powergrid.electricity.sim.node.ICouplingNode;
import org.patryk3211.powergrid.electricity.sim.node.INode;

/** A network of a world: its couplings are entered in the world's graph. */
public class GraphedElectricalNetwork extends ElectricalNetwork {
    private final NetworkGraph graph;

    public GraphedElectricalNetwork(NetworkGraph graph) {
        this.graph = graph;
    }

    @Override public void addNode(INode node) {
        super.addNode(node);
        if (node instanceof ICouplingNode coupling) graph.connect(coupling);
    }

    @Override public void addWire(AbstractElectricWire wire) {
        super.addWire(wire);
        graph.connect(wire.getNode1(), wire.getNode2(), wire);
    }

    @Override public void removeWire(AbstractElectricWire wire) {
        graph.disconnect(wire.getNode1(), wire.getNode2(), wire);
        super.removeWire(wire);
    }

    @Override protected void internalRemoveNode(INode node) {
        if (node instanceof ICouplingNode coupling) graph.disconnect(coupling);
        super.internalRemoveNode(node);
    }
}
