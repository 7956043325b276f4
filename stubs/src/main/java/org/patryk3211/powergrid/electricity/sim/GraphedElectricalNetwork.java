/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim;

import java.util.Set;

import org.patryk3211.powergrid.electricity.sim.node.ICouplingNode;
import org.patryk3211.powergrid.electricity.sim.node.INetworkElement;
import org.patryk3211.powergrid.electricity.sim.node.INode;

/** A network of a world: its couplings are entered in the world's graph. */
public class GraphedElectricalNetwork extends ElectricalNetwork {
    private final NetworkGraph graph;
    /** The world's networks, this one among them. */
    private final Set<ElectricalNetwork> worldNetworks;

    public GraphedElectricalNetwork(NetworkGraph graph, Set<ElectricalNetwork> worldNetworks) {
        this.graph = graph;
        this.worldNetworks = worldNetworks;
    }

    /** A network that an element leaves for this one goes from the world's networks once it holds nothing. */
    @Override protected void leave(ElectricalNetwork network, INetworkElement element) {
        super.leave(network, element);
        if (network.isEmpty()) worldNetworks.remove(network);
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
