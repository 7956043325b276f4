/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.special;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;

/**
 * A long line: wire parts in series from node1 to node2, standing in the network as one resistor. The nodes
 * between its parts stay out of every network. Between two networks it is replaced by a pair of ports, one in each.
 */
public class TransmissionLine extends ElectricWire {
    /** The parts in order from node1; each ends at the next one's start. */
    public final List<TransmissionLinePart> segments = new ArrayList<>();
    private final WorldNetworks global;
    private final UUID id = UUID.randomUUID();
    private TransmissionLinePort[] ports;

    public TransmissionLine(IElectricNode node1, IElectricNode node2, double resistance) {
        this(null, node1, node2, resistance);
    }

    public TransmissionLine(WorldNetworks global, IElectricNode node1, IElectricNode node2, double resistance) {
        super(node1, node2, resistance);
        this.global = global;
    }

    /** The world's networks this line was made in. */
    public WorldNetworks global() { return global; }

    /** Its key in {@link WorldNetworks#transmissionLines}. */
    public UUID getId() { return id; }

    @Override public OwnedFloatingNode getNode1() { return (OwnedFloatingNode) node1; }

    @Override public OwnedFloatingNode getNode2() { return (OwnedFloatingNode) node2; }

    /** The voltage of a node along the line, by the resistance from node1 to it; 0 for a node not on it. */
    public double voltageFor(OwnedFloatingNode node) {
        double first = voltage(node1), second = voltage(node2);
        if (node == node1) return first;
        if (node == node2) return second;
        double total = getResistance(), cumulative = 0;
        for (TransmissionLinePart segment : segments) {
            cumulative += segment.getResistance();
            if (segment.getNode2() == node)
                return total == 0 ? first : first + (second - first) * cumulative / total;
        }
        return 0;
    }

    /** Puts a port at each end into that end's network: node1's sets the line's current, node2's carries it. */
    public void makePortPair() {
        TransmissionLinePort first = new TransmissionLinePort(node1, getResistance(), true);
        TransmissionLinePort second = new TransmissionLinePort(node2, getResistance(), false);
        first.partner = second;
        second.partner = first;
        node1.getNetwork().addNode(first);
        node2.getNetwork().addNode(second);
        ports = new TransmissionLinePort[]{first, second};
    }

    /** Takes the ports of its last port pair out of their networks. */
    public void removePorts() {
        if (ports == null) return;
        for (TransmissionLinePort port : ports) port.remove();
        ports = null;
    }
}
