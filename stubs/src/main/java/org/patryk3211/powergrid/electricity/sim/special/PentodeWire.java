/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.special;

import java.util.Arrays;
import java.util.Collection;

import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.solver.IAdmittanceAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IMatrixAccess;
import org.patryk3211.powergrid.electricity.sim.solver.IResidualAdder;
import org.patryk3211.powergrid.electricity.sim.solver.ISolverHook;
import org.patryk3211.powergrid.electricity.sim.solver.IStaticResidual;

/**
 * A pentode from node1 (cathode) to node2 (anode) with a screen grid. The cathode emits
 * perveance * (screen - cathode)^1.5; the anode takes the share (anode - cathode) / (anode - cathode + knee)
 * and the screen the rest. Solved by Newton steps.
 */
public class PentodeWire extends AbstractElectricWire implements ISolverHook, IStaticResidual {
    private static final double KNEE_VOLTAGE = 10;
    private static final double TOLERANCE = 1e-9;

    private final IElectricNode screen;
    private final double perveance;
    /** Operating point: screen and anode voltage over the cathode. */
    private double screenVoltage, anodeVoltage;
    /** Matrix block, rows and columns anode, screen, cathode, and its offset currents, at the operating point. */
    private double[][] block = new double[3][3];
    private double[] offsets = new double[3];

    public PentodeWire(double perveance, IElectricNode cathode, IElectricNode anode, IElectricNode screen) {
        super(cathode, anode);
        this.screen = screen;
        this.perveance = perveance;
        linearize();
    }

    @Override public Collection<IElectricNode> coupledNodes() { return Arrays.asList(node1, node2, screen); }

    /** Anode conductance at the operating point. */
    @Override public double conductance() { return block[0][0]; }

    /** Anode current. */
    @Override public double current() {
        double screenOver = voltage(screen) - voltage(node1), anodeOver = voltage(node2) - voltage(node1);
        return anodeCurrent(emission(screenOver), anodeOver);
    }

    @Override public double internalPower() {
        double screenOver = voltage(screen) - voltage(node1), anodeOver = voltage(node2) - voltage(node1);
        double emission = emission(screenOver), anode = anodeCurrent(emission, anodeOver);
        return anode * anodeOver + (emission - anode) * screenOver;
    }

    private double emission(double screenOver) {
        return screenOver > 0 ? perveance * Math.pow(screenOver, 1.5) : 0;
    }

    private static double anodeCurrent(double emission, double anodeOver) {
        return anodeOver > 0 ? emission * anodeOver / (anodeOver + KNEE_VOLTAGE) : 0;
    }

    /** Tangent of the anode and screen currents at the operating point. */
    private void linearize() {
        double emission = emission(screenVoltage);
        double emissionSlope = screenVoltage > 0 ? 1.5 * perveance * Math.sqrt(screenVoltage) : 0;
        double share = anodeVoltage > 0 ? anodeVoltage / (anodeVoltage + KNEE_VOLTAGE) : 0;
        double shareSlope = anodeVoltage > 0 ? KNEE_VOLTAGE / Math.pow(anodeVoltage + KNEE_VOLTAGE, 2) : 0;
        double anode = emission * share;
        // Partial derivatives of the anode and screen currents by anode and screen voltage over the cathode.
        double anodeByAnode = emission * shareSlope, anodeByScreen = emissionSlope * share;
        double screenByAnode = -anodeByAnode, screenByScreen = emissionSlope - anodeByScreen;
        double[][] next = new double[3][3];
        double[] rows = {anodeByAnode, screenByAnode}, columns = {anodeByScreen, screenByScreen};
        for (int row = 0; row < 2; row++) {
            next[row][0] = rows[row];
            next[row][1] = columns[row];
            next[row][2] = -rows[row] - columns[row];
            for (int column = 0; column < 3; column++) next[2][column] -= next[row][column];
        }
        block = next;
        double anodeOffset = anode - anodeByAnode * anodeVoltage - anodeByScreen * screenVoltage;
        double screenOffset = emission - anode - screenByAnode * anodeVoltage - screenByScreen * screenVoltage;
        offsets = new double[]{anodeOffset, screenOffset, -anodeOffset - screenOffset};
    }

    private IElectricNode[] terminals() { return new IElectricNode[]{node2, screen, node1}; }

    @Override protected void stamp(IAdmittanceAdder matrix) {
        stampBlock(matrix, block);
    }

    private void stampBlock(IAdmittanceAdder matrix, double[][] values) {
        IElectricNode[] terminals = terminals();
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++)
                if (terminals[row] != null && terminals[column] != null && values[row][column] != 0)
                    matrix.add(terminals[row].getIndex(), terminals[column].getIndex(), values[row][column]);
    }

    @Override public void addStaticResidual(IResidualAdder residual) {
        IElectricNode[] terminals = terminals();
        for (int row = 0; row < 3; row++)
            if (terminals[row] != null) residual.add(terminals[row].getIndex(), -offsets[row]);
    }

    @Override public boolean update(IMatrixAccess state, IAdmittanceAdder jacobian) {
        double cathode = voltage(state, node1);
        double nextScreen = voltage(state, screen) - cathode, nextAnode = voltage(state, node2) - cathode;
        boolean settled = Math.abs(nextScreen - screenVoltage) <= TOLERANCE && Math.abs(nextAnode - anodeVoltage) <= TOLERANCE;
        double[][] previous = block;
        screenVoltage = nextScreen;
        anodeVoltage = nextAnode;
        linearize();
        double[][] change = new double[3][3];
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++) change[row][column] = block[row][column] - previous[row][column];
        stampBlock(jacobian, change);
        return settled;
    }
}
