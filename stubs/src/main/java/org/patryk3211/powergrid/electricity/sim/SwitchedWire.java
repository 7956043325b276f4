/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim;

import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;

/** A switch: a resistor while closed, no conduction while open. */
public class SwitchedWire extends ElectricWire {
    private boolean closed;

    public SwitchedWire(IElectricNode node1, IElectricNode node2, double resistance, boolean closed) {
        super(node1, node2, resistance);
        this.closed = closed;
    }

    public boolean isClosed() { return closed; }

    public void setClosed(boolean closed) {
        double previous = conductance();
        this.closed = closed;
        if (network != null) network.updateConductance(this, previous);
    }

    @Override public double conductance() { return closed ? super.conductance() : 0; }

    @Override public double current() { return closed ? super.current() : 0; }
}
