/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim;

import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;

/** A resistor. */
public class ElectricWire extends AbstractElectricWire {
    private double resistance;

    public ElectricWire(IElectricNode node1, IElectricNode node2, double resistance) {
        super(node1, node2);
        this.resistance = resistance;
    }

    public double getResistance() { return resistance; }

    public void setResistance(double resistance) {
        double previous = conductance();
        this.resistance = resistance;
        if (network != null) network.updateConductance(this, previous);
    }

    @Override public double conductance() { return 1 / resistance; }
}
