/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.node;

import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.solver.IResidualAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IStaticResidual;

/** A conductance in parallel with a source that drives current into node1 and out of node2. */
public class CurrentSourceWire extends AbstractElectricWire implements IStaticResidual {
    private double conductance;
    private double current;

    public CurrentSourceWire(IElectricNode node1, IElectricNode node2, double conductance) {
        super(node1, node2);
        this.conductance = conductance;
    }

    @Override public double conductance() { return conductance; }

    public void setConductance(double conductance) {
        double previous = this.conductance;
        this.conductance = conductance;
        if (network != null) network.updateConductance(this, previous);
    }

    public void setCurrent(double current) { this.current = current; }

    @Override public boolean isSource() { return true; }

    @Override public void addStaticResidual(IResidualAdder residual) {
        if (node1 != null) residual.add(node1.getIndex(), current);
        if (node2 != null) residual.add(node2.getIndex(), -current);
    }
}
