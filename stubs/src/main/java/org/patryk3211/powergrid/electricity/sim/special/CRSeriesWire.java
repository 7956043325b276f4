/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.special;

import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.solver.IResidualAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IStaticResidual;

/**
 * A capacitor in series with a resistor, stepped by backward Euler over solver steps of 1/20 s / tickCount:
 * I = (V - capacitor voltage) / (R + dt / C). A step's current stays readable after it: the capacitor voltage it
 * started from is kept until the next step's equations are written.
 */
public class CRSeriesWire extends AbstractElectricWire implements IStaticResidual {
    private static final double TICK_SECONDS = 0.05;

    private final double resistance;
    private final double capacitance;
    /** Capacitor voltage. */
    private double V;
    /** Capacitor voltage at the start of the step being (or last) solved. */
    private double stepVoltage;

    public CRSeriesWire(IElectricNode node1, IElectricNode node2, double resistance, double capacitance) {
        super(node1, node2);
        this.resistance = resistance;
        this.capacitance = capacitance;
    }

    private double step() { return TICK_SECONDS / tickCount; }

    @Override public double conductance() { return 1 / (resistance + step() / capacitance); }

    @Override public boolean isSource() { return true; }

    @Override public double current() { return conductance() * (potentialDifference() - stepVoltage); }

    @Override public double internalPower() {
        double current = current();
        return current * current * resistance;
    }

    @Override public void addStaticResidual(IResidualAdder residual) {
        stepVoltage = V;
        double source = conductance() * V;
        if (node1 != null) residual.add(node1.getIndex(), source);
        if (node2 != null) residual.add(node2.getIndex(), -source);
    }

    @Override public void postMicroTick() {
        super.postMicroTick();
        V += current() * step() / capacitance;
    }

    @Override protected void beginTick(int substeps) {
        double previous = conductance();
        super.beginTick(substeps);
        if (network != null) network.updateConductance(this, previous);
    }
}
