/*
 * Pins one node to ground by attaching two parts from it to the null ground side: a zero-volt
 * voltage-source coupling and a marker wire. Both are registered on the node's existing network,
 * and remove() detaches them again.
 */
package org.zalmeren.wwpg.extension;

import java.util.Objects;

import org.zalmeren.wwpg.bridge.PropertyCurrentSourceWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.node.VoltageSourceCoupling;

/** Logical ground reference for one node. */
final class ApiGround {

    private final IElectricNode node;
    private final VoltageSourceCoupling reference;
    private final PropertyCurrentSourceWire groundMarker;

    ApiGround(IElectricNode node) {
        this.node = Objects.requireNonNull(node, "ground node");
        // Fails fast if the node has not yet joined a network, because both parts are added to
        // that network here.
        ElectricalNetwork network = Objects.requireNonNull(node.getNetwork(), "ground node must already belong to a network");
        this.reference = new VoltageSourceCoupling(node, null, 0.0f);
        this.reference.setVoltage(0.0);
        // Both the reference and the marker wire use a null negative side, tying the node to ground.
        this.groundMarker = new PropertyCurrentSourceWire(node, null, 1000.0);
        network.setDirty();
        network.addWire(this.groundMarker);
        network.addNode(reference);
    }

    IElectricNode node() {
        return node;
    }

    ElectricalNetwork network() {
        return reference.getNetwork();
    }

    void remove() {
        // The network is read before the parts are removed, so the same instance is marked dirty
        // both before and after removal; a null network skips only the marking.
        ElectricalNetwork network = network();
        if (network != null) {
            network.setDirty();
        }
        reference.remove();
        groundMarker.remove();
        if (network != null) {
            network.setDirty();
        }
    }
}
