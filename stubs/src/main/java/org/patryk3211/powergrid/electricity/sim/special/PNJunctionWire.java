/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.special;

import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.solver.IAdmittanceAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IMatrixAccess;
import org.patryk3211.powergrid.electricity.sim.solver.IResidualAdder;
import org.patryk3211.powergrid.electricity.sim.solver.ISolverHook;
import org.patryk3211.powergrid.electricity.sim.solver.IStaticResidual;

/**
 * A diode from node1 (anode) to node2 (cathode) with a series resistance: I = Is (exp(Vj / (n kT/q)) - 1),
 * V = Vj + I R. Solved by Newton steps on the junction voltage Vj, limited as in SPICE.
 */
public class PNJunctionWire extends AbstractElectricWire implements ISolverHook, IStaticResidual {
    private static final double BOLTZMANN = 1.380649e-23, CHARGE = 1.602176634e-19;
    /** Change of the junction voltage below which the diode has settled. */
    private static final double TOLERANCE = 1e-9;

    private final double reverseSaturationCurrent;
    private final double seriesResistance;
    private double temperatureCelsius;
    private double idealityFactor;
    private double junctionVoltage;
    private double conductance;
    /** Linearized current at zero voltage. */
    private double offsetCurrent;

    public PNJunctionWire(double reverseSaturationCurrent, double seriesResistance, double temperatureCelsius,
            double idealityFactor, IElectricNode anode, IElectricNode cathode) {
        super(anode, cathode);
        this.reverseSaturationCurrent = reverseSaturationCurrent;
        this.seriesResistance = seriesResistance;
        this.temperatureCelsius = temperatureCelsius;
        this.idealityFactor = idealityFactor;
        linearize();
    }

    public void setTemperatureCelsius(double temperatureCelsius) {
        this.temperatureCelsius = temperatureCelsius;
        relinearize();
    }

    public void setIdealityFactor(double idealityFactor) {
        this.idealityFactor = idealityFactor;
        relinearize();
    }

    /** A parameter changed: the tangent is taken again, and a built matrix takes its new conductance. */
    private void relinearize() {
        double previous = conductance;
        linearize();
        if (network != null) network.updateConductance(this, previous);
    }

    private double thermalVoltage() {
        return idealityFactor * BOLTZMANN * (temperatureCelsius + 273.15) / CHARGE;
    }

    /** Tangent of V(I) at the present junction voltage, as I = conductance V + offsetCurrent. */
    private void linearize() {
        double vt = thermalVoltage();
        double exponential = Math.exp(junctionVoltage / vt);
        double current = reverseSaturationCurrent * (exponential - 1);
        double junction = reverseSaturationCurrent * exponential / vt;
        conductance = junction / (1 + junction * seriesResistance);
        offsetCurrent = current - conductance * (junctionVoltage + current * seriesResistance);
    }

    @Override public double conductance() { return conductance; }

    @Override public double current() { return conductance * potentialDifference() + offsetCurrent; }

    @Override public double internalPower() { return current() * potentialDifference(); }

    @Override public void addStaticResidual(IResidualAdder residual) {
        if (node1 != null) residual.add(node1.getIndex(), -offsetCurrent);
        if (node2 != null) residual.add(node2.getIndex(), offsetCurrent);
    }

    @Override public boolean update(IMatrixAccess state, IAdmittanceAdder jacobian) {
        double vt = thermalVoltage();
        double voltage = voltage(state, node1) - voltage(state, node2);
        double exponential = Math.exp(junctionVoltage / vt);
        double junction = reverseSaturationCurrent * exponential / vt;
        double mismatch = junctionVoltage + seriesResistance * reverseSaturationCurrent * (exponential - 1) - voltage;
        double next = limit(junctionVoltage - mismatch / (1 + seriesResistance * junction), vt);
        boolean settled = Math.abs(next - junctionVoltage) <= TOLERANCE;
        double previous = conductance;
        junctionVoltage = next;
        linearize();
        stampConductance(jacobian, node1, node2, conductance - previous);
        return settled;
    }

    /** Keeps a rising junction voltage from overshooting the exponential. */
    private double limit(double next, double vt) {
        double critical = vt * Math.log(vt / (Math.sqrt(2) * reverseSaturationCurrent));
        if (next <= critical || Math.abs(next - junctionVoltage) <= 2 * vt) return next;
        if (junctionVoltage > 0) {
            double argument = 1 + (next - junctionVoltage) / vt;
            return argument > 0 ? junctionVoltage + vt * Math.log(argument) : critical;
        }
        return vt * Math.log(next / vt);
    }
}
