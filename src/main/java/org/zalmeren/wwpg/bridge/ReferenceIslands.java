/*
 * Groups a network's electric nodes with a union-find over identity maps and tags each group as
 * grounded or not. partition registers every node and leaf, merges nodes joined by wires and
 * coupling nodes, and records grounding from single-ended conductive wires and from couplings that
 * include earth. Each root then gets one Region object shared by all its members.
 */
package org.zalmeren.wwpg.bridge;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.ICouplingNode;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.node.INode;
import org.patryk3211.powergrid.electricity.sim.node.TransformerCoupling;
import org.patryk3211.powergrid.electricity.sim.node.VoltageSourceCoupling;

/** Partitions a network into connected regions and marks the grounded ones. */
final class ReferenceIslands {
    /**
     * One instance per connected group; every member node maps to the same object, so setting
     * grounded once marks them all.
     */
    static final class Region {
        boolean grounded;
    }

    /**
     * Child-to-parent links; a node mapped to itself is a root.
     */
    private final Map<IElectricNode, IElectricNode> parents = new IdentityHashMap<>();
    /**
     * Nodes found connected to earth; their regions are marked after grouping finishes.
     */
    private final Set<IElectricNode> grounded = Collections.newSetFromMap(new IdentityHashMap<>());

    static Map<IElectricNode, Region> partition(ElectricalNetwork network,
            Collection<AbstractElectricWire> wires,
            Set<AbstractElectricWire> numericalReferences,
            Map<TransformerCoupling, List<List<IElectricNode>>> windings) {
        ReferenceIslands groups = new ReferenceIslands();
        for (INode node : network.getNodes())
            if (node instanceof IElectricNode electric) groups.root(electric);
        for (IElectricNode node : network.getLeafs()) groups.root(node);
        for (AbstractElectricWire wire : wires) {
            // Wires in numericalReferences are left out, so they neither join nodes nor ground
            // them.
            if (numericalReferences.contains(wire)) continue;
            groups.connect(network, wire.coupledNodes(), false);
            IElectricNode first = wire.getNode1(), second = wire.getNode2();
            // A conducting wire with one missing end ties the other end to earth, if that end
            // belongs to this network.
            if (wire.conductance() > 0 && (first == null || second == null)) {
                IElectricNode connected = first == null ? second : first;
                if (connected != null && connected.getNetwork() == network) {
                    groups.root(connected);
                    groups.grounded.add(connected);
                }
            }
        }
        for (INode node : network.getNodes()) {
            if (!(node instanceof ICouplingNode coupling)) continue;
            List<List<IElectricNode>> separate = windings.get(coupling);
            // A coupling with listed windings joins each winding's nodes only among themselves and
            // never grounds them; otherwise a voltage source joins just its two terminals and
            // other couplings all their coupled nodes, with earth allowed.
            if (separate != null) separate.forEach(winding -> groups.connect(network, winding, false));
            else if (coupling instanceof VoltageSourceCoupling source)
                groups.connect(network,
                    Arrays.asList(source.getPositive(), source.getNegative()), true);
            else groups.connect(network, coupling.coupledNodes(), true);
        }
        IdentityHashMap<IElectricNode, Region> regions = new IdentityHashMap<>();
        IdentityHashMap<IElectricNode, Region> roots = new IdentityHashMap<>();
        // Each root gets a single Region, shared by every node under it.
        for (IElectricNode node : groups.parents.keySet())
            regions.put(node, roots.computeIfAbsent(groups.root(node), ignored -> new Region()));
        // Every grounded node was rooted earlier, so it always has an entry here.
        for (IElectricNode node : groups.grounded) regions.get(node).grounded = true;
        return regions;
    }

    private void connect(ElectricalNetwork network, Collection<IElectricNode> nodes, boolean earth) {
        IElectricNode first = null;
        boolean hasEarth = false;
        for (IElectricNode node : nodes) {
            // A null member stands for earth; it is only noted, not joined.
            if (node == null) { hasEarth = true; continue; }
            if (node.getNetwork() != network) continue;
            if (first == null) first = node;
            // Hangs each node's root under the first in-network node's root; for the first node
            // itself this is a no-op.
            parents.put(root(node), root(first));
        }
        // Marking only the first in-network node is enough, because its whole group becomes
        // grounded.
        if (earth && hasEarth && first != null) grounded.add(first);
    }

    // Union-find lookup with path compression.
    private IElectricNode root(IElectricNode node) {
        // An unseen node becomes its own root here, so looking one up also registers it.
        parents.putIfAbsent(node, node);
        IElectricNode result = node;
        while (parents.get(result) != result) result = parents.get(result);
        // Second pass points every node on the walked path straight at the root; for example a→b→c
        // with c a root leaves a→c and b→c.
        while (parents.get(node) != node) {
            IElectricNode next = parents.get(node);
            parents.put(node, result);
            node = next;
        }
        return result;
    }
}
