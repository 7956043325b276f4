/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.special;

import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;

/** A long line. Between two networks it is replaced by a pair of ports, one in each. */
public class TransmissionLine extends ElectricWire {
    public TransmissionLine(IElectricNode node1, IElectricNode node2, double resistance) {
        super(node1, node2, resistance);
    }

    /** Puts a port at each end into that end's network; each sees the other end's last voltage. */
    public void makePortPair() {
        TransmissionLinePort first = new TransmissionLinePort(node1, getResistance());
        TransmissionLinePort second = new TransmissionLinePort(node2, getResistance());
        first.partner = second;
        second.partner = first;
        node1.getNetwork().addNode(first);
        node2.getNetwork().addNode(second);
    }
}
