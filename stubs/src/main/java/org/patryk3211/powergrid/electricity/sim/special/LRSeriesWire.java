/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.special;

import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.solver.IResidualAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IStaticResidual;

/**
 * An inductor in series with a resistor, stepped by backward Euler over solver steps of 1/20 s / tickCount:
 * I = (V + L/dt I_last) / (R + L/dt). A step's current stays readable after it: the current it started from is
 * kept until the next step's equations are written.
 */
public class LRSeriesWire extends AbstractElectricWire implements IStaticResidual {
    private static final double TICK_SECONDS = 0.05;

    private final double resistance;
    private final double inductance;
    /** The current of the last step. */
    private double I;
    /** The current before the step being (or last) solved. */
    private double stepCurrent;

    public LRSeriesWire(IElectricNode node1, IElectricNode node2, double resistance, double inductance) {
        super(node1, node2);
        this.resistance = resistance;
        this.inductance = inductance;
    }

    private double reactance() { return inductance / (TICK_SECONDS / tickCount); }

    @Override public double conductance() { return 1 / (resistance + reactance()); }

    @Override public boolean isSource() { return true; }

    private double history() { return conductance() * reactance() * stepCurrent; }

    @Override public double current() { return conductance() * potentialDifference() + history(); }

    @Override public double internalPower() {
        double current = current();
        return current * current * resistance;
    }

    @Override public void addStaticResidual(IResidualAdder residual) {
        stepCurrent = I;
        double source = history();
        if (node1 != null) residual.add(node1.getIndex(), -source);
        if (node2 != null) residual.add(node2.getIndex(), source);
    }

    @Override public void postMicroTick() {
        super.postMicroTick();
        I = current();
    }

    @Override protected void beginTick(int substeps) {
        double previous = conductance();
        super.beginTick(substeps);
        if (network != null) network.updateConductance(this, previous);
    }
}
