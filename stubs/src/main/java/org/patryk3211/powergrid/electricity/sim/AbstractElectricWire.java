/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim;

import java.util.Arrays;
import java.util.Collection;

import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.node.INetworkElement;
import org.patryk3211.powergrid.electricity.sim.solver.IAdmittanceAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IMatrixAccess;
import org.patryk3211.powergrid.electricity.sim.solver.IMultiHooks;

/** A two-terminal part between node1 and node2; a null node is ground. */
public abstract class AbstractElectricWire implements INetworkElement, IMultiHooks {
    protected IElectricNode node1;
    protected IElectricNode node2;
    protected ElectricalNetwork network;
    /** Power summed over the solver steps of the current game tick, each step weighing 1 / tickCount. */
    protected double aggregatePower;
    /** Solver steps per game tick. */
    protected int tickCount = 1;

    protected AbstractElectricWire(IElectricNode node1, IElectricNode node2) {
        this.node1 = node1;
        this.node2 = node2;
    }

    public IElectricNode getNode1() { return node1; }

    public IElectricNode getNode2() { return node2; }

    public ElectricalNetwork getNetwork() { return network; }

    public void setNetwork(ElectricalNetwork network) { this.network = network; }

    /** Every node this part ties; null stands for ground. */
    public Collection<IElectricNode> coupledNodes() {
        return Arrays.asList(node1, node2);
    }

    public abstract double conductance();

    /** Sources drive current by themselves. */
    public boolean isSource() { return false; }

    public double potentialDifference() {
        return voltage(node1) - voltage(node2);
    }

    /** Current from node1 to node2. */
    public double current() {
        return conductance() * potentialDifference();
    }

    /** Power turned into heat in the part. */
    public double internalPower() {
        double conductance = conductance();
        double current = current();
        return conductance == 0 ? 0 : current * current / conductance;
    }

    /** Average power over the solver steps of the game tick so far. */
    public double power() { return aggregatePower; }

    @Override public void postMicroTick() {
        aggregatePower += internalPower() / tickCount;
    }

    /** Whether its network's last solve converged; false without a network. */
    public boolean isConverged() {
        return network != null && network.isConverged();
    }

    /** Takes this part out of its network. */
    public void remove() {
        if (network != null) network.removeWire(this);
    }

    /** Swaps the two ends. */
    public void flipNodes() {
        IElectricNode first = node1;
        node1 = node2;
        node2 = first;
        if (network != null) network.setDirty();
    }

    /** Starts a game tick of substeps solver steps. */
    protected void beginTick(int substeps) {
        aggregatePower = 0;
        tickCount = substeps;
    }

    /** Writes this part's matrix entries. */
    protected void stamp(IAdmittanceAdder matrix) {
        stampConductance(matrix, node1, node2, conductance());
    }

    /** Writes a conductance between two nodes; ground and nodes out of the matrix (index -1) take nothing. */
    protected static void stampConductance(IAdmittanceAdder matrix, IElectricNode first, IElectricNode second, double conductance) {
        int a = first == null ? -1 : first.getIndex();
        int b = second == null ? -1 : second.getIndex();
        if (a >= 0) matrix.add(a, a, conductance);
        if (b >= 0) matrix.add(b, b, conductance);
        if (a >= 0 && b >= 0) {
            matrix.add(a, b, -conductance);
            matrix.add(b, a, -conductance);
        }
    }

    protected static double voltage(IElectricNode node) {
        return node == null ? 0 : node.getVoltage();
    }

    /** A node's voltage in a solution being iterated. */
    protected static double voltage(IMatrixAccess state, IElectricNode node) {
        return node == null ? 0 : state.safe_get(node.getIndex(), 0);
    }
}
