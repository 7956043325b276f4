/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.special;

import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.solver.IAdmittanceAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IMatrixAccess;
import org.patryk3211.powergrid.electricity.sim.solver.ISolverHook;

/** A neon bulb: open until the voltage across it reaches its striking voltage, then a resistor (either way). */
public class NeonBulbWire extends AbstractElectricWire implements ISolverHook {
    private static final double OFF = 1e-9;
    private final double strikeVoltage;
    private final double resistance;
    private boolean lit;

    public NeonBulbWire(IElectricNode node1, IElectricNode node2, double strikeVoltage, double resistance) {
        super(node1, node2);
        this.strikeVoltage = strikeVoltage;
        this.resistance = resistance;
    }

    public boolean isLit() { return lit; }

    @Override public double conductance() { return lit ? 1 / resistance : OFF; }

    @Override public double current() { return conductance() * potentialDifference(); }

    @Override public boolean update(IMatrixAccess state, IAdmittanceAdder jacobian) {
        boolean next = Math.abs(voltage(state, node1) - voltage(state, node2)) >= strikeVoltage;
        if (next == lit) return true;
        double previous = conductance();
        lit = next;
        stampConductance(jacobian, node1, node2, conductance() - previous);
        return false;
    }
}
