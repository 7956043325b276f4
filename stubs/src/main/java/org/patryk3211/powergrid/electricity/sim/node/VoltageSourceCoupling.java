/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.node;

import java.util.Arrays;
import java.util.Collection;

import org.patryk3211.powergrid.electricity.sim.solver.IAdmittanceAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IResidualAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IStaticResidual;

/** An ideal voltage source: positive minus negative equals the voltage; its unknown is the current it drives. */
public class VoltageSourceCoupling extends CouplingNode implements IStaticResidual {
    private final IElectricNode positive;
    private final IElectricNode negative;
    private double voltage;

    public VoltageSourceCoupling(IElectricNode positive, IElectricNode negative, float voltage) {
        this.positive = positive;
        this.negative = negative;
        this.voltage = voltage;
    }

    public IElectricNode getPositive() { return positive; }

    public IElectricNode getNegative() { return negative; }

    public void setVoltage(double voltage) { this.voltage = voltage; }

    /** The current into the positive terminal (passive sign), the coupling's own unknown. */
    public double getCurrent() { return getStateValue(); }

    @Override public boolean isSource() { return true; }

    @Override public Collection<IElectricNode> coupledNodes() {
        return Arrays.asList(positive, negative);
    }

    @Override public void couple(IAdmittanceAdder a) {
        // The current leaves the positive node into the source and comes back out at the negative one.
        if (positive != null) {
            a.add(positive.getIndex(), index, 1);
            a.add(index, positive.getIndex(), 1);
        }
        if (negative != null) {
            a.add(negative.getIndex(), index, -1);
            a.add(index, negative.getIndex(), -1);
        }
    }

    @Override public void addStaticResidual(IResidualAdder residual) {
        residual.add(index, voltage);
    }
}
