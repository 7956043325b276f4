/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.patryk3211.powergrid.electricity.sim.node.ICouplingNode;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;

/** Which wires and couplings touch each node, across networks. */
public class NetworkGraph {
    private final Map<IElectricNode, Set<AbstractElectricWire>> wires = new IdentityHashMap<>();
    private final Map<IElectricNode, Set<ICouplingNode>> couplings = new IdentityHashMap<>();

    public void connect(IElectricNode first, IElectricNode second, AbstractElectricWire wire) {
        for (IElectricNode node : new IElectricNode[]{first, second})
            if (node != null) wires.computeIfAbsent(node, ignored -> new LinkedHashSet<>()).add(wire);
    }

    public void disconnect(IElectricNode first, IElectricNode second, AbstractElectricWire wire) {
        for (IElectricNode node : new IElectricNode[]{first, second})
            if (node != null && wires.containsKey(node)) wires.get(node).remove(wire);
    }

    public void connect(ICouplingNode coupling) {
        for (IElectricNode node : coupling.coupledNodes())
            if (node != null) couplings.computeIfAbsent(node, ignored -> new LinkedHashSet<>()).add(coupling);
    }

    public void disconnect(ICouplingNode coupling) {
        for (IElectricNode node : coupling.coupledNodes())
            if (node != null && couplings.containsKey(node)) couplings.get(node).remove(coupling);
    }

    public Collection<AbstractElectricWire> getWires(IElectricNode node) {
        return wires.getOrDefault(node, Set.of());
    }

    public Collection<ICouplingNode> getCouplings(IElectricNode node) {
        return couplings.getOrDefault(node, Set.of());
    }
}
