/*
 * Detaches a wire from every network that may list it, then from the graph.
 */
package org.zalmeren.wwpg.bridge;

import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.NetworkGraph;

/** Removes a wire from its own network and its nodes' networks, then from the graph. */
public final class OwnedWireRemoval {
    private OwnedWireRemoval() {
    }

    public static void remove(AbstractElectricWire wire, NetworkGraph graph) {
        // All three networks are read before any removal; the identity checks below make each
        // distinct non-null network dirty and drop the wire exactly once.
        ElectricalNetwork recorded = wire.getNetwork();
        ElectricalNetwork first = wire.getNode1() == null ? null : wire.getNode1().getNetwork();
        ElectricalNetwork second = wire.getNode2() == null ? null : wire.getNode2().getNetwork();
        remove(recorded, wire);
        if (first != recorded) remove(first, wire);
        if (second != recorded && second != first) remove(second, wire);
        graph.disconnect(wire.getNode1(), wire.getNode2(), wire);
    }

    private static void remove(ElectricalNetwork network, AbstractElectricWire wire) {
        if (network == null) return;
        network.setDirty();
        network.removeWire(wire);
    }
}
