/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.special;

import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.solver.IAdmittanceAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IMatrixAccess;
import org.patryk3211.powergrid.electricity.sim.solver.ISolverHook;

/** A tube that conducts one way only: a resistor while node1 (anode) is above node2 (cathode), else open. */
public class ElectronTubeWire extends AbstractElectricWire implements ISolverHook {
    private static final double OFF = 1e-9;
    private final double resistance;
    private boolean conducting;

    public ElectronTubeWire(IElectricNode anode, IElectricNode cathode, double resistance) {
        super(anode, cathode);
        this.resistance = resistance;
    }

    @Override public double conductance() { return conducting ? 1 / resistance : OFF; }

    @Override public double current() { return conductance() * potentialDifference(); }

    @Override public boolean update(IMatrixAccess state, IAdmittanceAdder jacobian) {
        boolean next = voltage(state, node1) - voltage(state, node2) > 0;
        if (next == conducting) return true;
        double previous = conductance();
        conducting = next;
        stampConductance(jacobian, node1, node2, conductance() - previous);
        return false;
    }
}
