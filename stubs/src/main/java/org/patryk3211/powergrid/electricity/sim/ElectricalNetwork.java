/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.patryk3211.powergrid.config.CSolver;
import org.patryk3211.powergrid.electricity.sim.node.CouplingNode;
import org.patryk3211.powergrid.electricity.sim.node.ICouplingNode;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.node.INetworkElement;
import org.patryk3211.powergrid.electricity.sim.node.INode;
import org.patryk3211.powergrid.electricity.sim.solver.IAdmittanceAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IMNA;
import org.patryk3211.powergrid.electricity.sim.solver.IMatrixAccess;
import org.patryk3211.powergrid.electricity.sim.solver.IMultiHooks;
import org.patryk3211.powergrid.electricity.sim.solver.IResidualAdder;
import org.patryk3211.powergrid.electricity.sim.solver.ISolverHook;
import org.patryk3211.powergrid.electricity.sim.solver.IStaticResidual;
import org.patryk3211.powergrid.electricity.sim.solver.JavaMNA;
import org.patryk3211.powergrid.electricity.sim.solver.NativeMNA;

/**
 * One connected circuit, solved as one system: a row per node and coupling. A node whose only link is a plain
 * wire carries no current; it is a leaf, kept out of the system at the voltage of the node it hangs from.
 */
public class ElectricalNetwork {
    /**
     * Conductance to ground, relative to the largest diagonal entry, that pins the voltages of a network that has
     * no ground reference.
     */
    private static final double NUMERICAL_REFERENCE = 1e-9;

    private IMNA mna = solver(CSolver.SolverBackend.NATIVE);
    protected List<INode> nodes = new ArrayList<>();
    protected final Set<AbstractElectricWire> wires = new LinkedHashSet<>();
    protected final Set<IStaticResidual> residuals = new LinkedHashSet<>();
    /** Non-linear parts, updated by every Newton step. */
    protected final Set<ISolverHook> solverHooks = new LinkedHashSet<>();
    protected final Set<IMultiHooks> multiHooks = new LinkedHashSet<>();
    /** Leaf to the node it hangs from. */
    protected final Map<IElectricNode, IElectricNode> leafNodes = new LinkedHashMap<>();
    /** Set each leaf's voltage after a solve. */
    protected final Set<ISolverHook> leafInnerHooks = new LinkedHashSet<>();
    private int sourceCount;
    private int groundReferenceCount;
    private boolean dirty = true;
    /** Whether a step counts as an update in PG's statistics. */
    public boolean countUpdates = true;

    private IMNA solver(CSolver.SolverBackend backend) {
        return backend == CSolver.SolverBackend.NATIVE && NativeMNA.isSupported() ? new NativeMNA(this)
            : new JavaMNA(this);
    }

    public void switchBackend(CSolver.SolverBackend backend) {
        mna = solver(backend);
        setDirty();
    }

    public void addNode(INode node) {
        node.setNetwork(this);
        node.setIndex(nodes.size());
        nodes.add(node);
        if (node instanceof ICouplingNode coupling) {
            if (coupling.isSource()) sourceCount++;
            if (grounded(coupling.coupledNodes())) groundReferenceCount++;
            if (coupling instanceof IStaticResidual residual) residuals.add(residual);
        }
        setDirty();
    }

    public void removeNode(INode node) {
        if (node.getNetwork() != this) return;
        if (node instanceof IElectricNode electric) removeLeaf(electric);
        internalRemoveNode(node);
    }

    protected void internalRemoveNode(INode node) {
        int index = node.getIndex();
        if (index < 0 || index >= nodes.size() || nodes.get(index) != node) return;
        swapNodes(node, nodes.getLast());
        nodes.removeLast();
        node.setIndex(-1);
        node.setNetwork(null);
        if (node instanceof ICouplingNode coupling) {
            if (coupling.isSource()) sourceCount--;
            if (grounded(coupling.coupledNodes())) groundReferenceCount--;
            if (coupling instanceof IStaticResidual residual) residuals.remove(residual);
        }
        setDirty();
    }

    /** Exchanges the rows of two nodes. */
    public void swapNodes(INode first, INode second) {
        int a = first.getIndex(), b = second.getIndex();
        nodes.set(a, second);
        nodes.set(b, first);
        first.setIndex(b);
        second.setIndex(a);
        setDirty();
    }

    public void addWire(AbstractElectricWire wire) {
        if (!wires.add(wire)) return;
        wire.setNetwork(this);
        multiHooks.add(wire);
        if (wire instanceof IStaticResidual residual) residuals.add(residual);
        if (wire instanceof ISolverHook hook) solverHooks.add(hook);
        if (wire.isSource()) sourceCount++;
        if (grounded(wire.coupledNodes())) groundReferenceCount++;
        setDirty();
    }

    public void removeWire(AbstractElectricWire wire) {
        if (!wires.remove(wire)) return;
        if (wire.getNetwork() == this) wire.setNetwork(null);
        multiHooks.remove(wire);
        if (wire instanceof IStaticResidual residual) residuals.remove(residual);
        if (wire instanceof ISolverHook hook) solverHooks.remove(hook);
        if (wire.isSource()) sourceCount--;
        if (grounded(wire.coupledNodes())) groundReferenceCount--;
        setDirty();
    }

    /** Adds nodes and couplings first, then wires; an element still in another network leaves it. */
    public void fromElements(Set<INetworkElement> elements) {
        for (INetworkElement element : elements)
            if (element instanceof INode node) {
                if (node.getNetwork() != null && node.getNetwork() != this) leave(node.getNetwork(), node);
                addNode(node);
            }
        for (INetworkElement element : elements)
            if (element instanceof AbstractElectricWire wire) {
                if (wire.getNetwork() != null && wire.getNetwork() != this) leave(wire.getNetwork(), wire);
                addWire(wire);
            }
    }

    /** Takes a node or wire out of the other network it is in, before it joins this one. */
    protected void leave(ElectricalNetwork network, INetworkElement element) {
        if (element instanceof INode node) network.removeNode(node);
        else network.removeWire((AbstractElectricWire) element);
    }

    /** Whether it holds no node, leaf or wire. */
    public boolean isEmpty() { return nodes.isEmpty() && leafNodes.isEmpty() && wires.isEmpty(); }

    /** Drops every element; the elements themselves are left as they are. */
    public void clear() {
        nodes.clear();
        wires.clear();
        residuals.clear();
        solverHooks.clear();
        multiHooks.clear();
        leafNodes.clear();
        leafInnerHooks.clear();
        sourceCount = 0;
        groundReferenceCount = 0;
        setDirty();
    }

    /** Takes every node, leaf and wire of another network into this one; the other is left empty. */
    public void merge(ElectricalNetwork other) {
        if (other == null || other == this) return;
        List<INode> moved = new ArrayList<>(other.nodes);
        moved.addAll(other.leafNodes.keySet());
        List<AbstractElectricWire> movedWires = new ArrayList<>(other.wires);
        other.clear();
        for (INode node : moved) {
            node.setNetwork(null);
            addNode(node);
        }
        for (AbstractElectricWire wire : movedWires) {
            wire.setNetwork(null);
            addWire(wire);
        }
    }

    /** Releases the solver of a network that is no longer used. */
    public void cleanup() {
        mna = null;
    }

    public List<INode> getNodes() { return nodes; }

    /** The solved value of a node of this network: a voltage, or a coupling's own unknown; 0 when unknown. */
    public double getValue(INode node) {
        Double value = tryGetValue(node);
        return value == null ? 0 : value;
    }

    protected Double tryGetValue(INode node) {
        if (node == null || node.getNetwork() != this) return null;
        if (node instanceof IElectricNode electric) return electric.getVoltage();
        if (node instanceof CouplingNode coupling) return coupling.getStateValue();
        return null;
    }

    public int size() { return nodes.size(); }

    public Collection<IElectricNode> getLeafs() { return leafNodes.keySet(); }

    public boolean isLeaf(IElectricNode node) { return leafNodes.containsKey(node); }

    public void setDirty() { dirty = true; }

    public boolean isDirty() { return dirty; }

    public boolean isConverged() { return mna != null && mna.isConverged(); }

    /** Writes the change of a wire's conductance into the built matrix; a network still to be built reads it then. */
    public void updateConductance(AbstractElectricWire wire, double previousConductance) {
        if (dirty || mna == null) return;
        AbstractElectricWire.stampConductance(mna::jacobianAdd, wire.getNode1(), wire.getNode2(),
            wire.conductance() - previousConductance);
    }

    /** Builds the system matrix. */
    public void populateConductanceMatrix() {
        mna.allocate(nodes.size());
        double[] diagonal = new double[nodes.size()];
        IAdmittanceAdder matrix = (row, column, value) -> {
            if (row == column && row >= 0 && row < diagonal.length) diagonal[row] += value;
            mna.jacobianAdd(row, column, value);
        };
        for (AbstractElectricWire wire : wires)
            if (!isLeaf(wire.getNode1()) && !isLeaf(wire.getNode2())) wire.stamp(matrix);
        for (INode node : nodes)
            if (node instanceof ICouplingNode coupling) coupling.couple(matrix);
        if (groundReferenceCount == 0) {
            double largest = 0;
            for (double entry : diagonal) largest = Math.max(largest, Math.abs(entry));
            for (INode node : nodes)
                if (node instanceof IElectricNode) {
                    matrix.add(node.getIndex(), node.getIndex(), NUMERICAL_REFERENCE * (largest > 0 ? largest : 1));
                    break;
                }
        }
        mna.finishJacobianWrite();
    }

    /** Writes the sources into the right-hand side; rows of leaves (-1) take nothing. */
    public void computeRHS() {
        mna.zeroRHS();
        IResidualAdder rhs = (row, value) -> {
            if (row >= 0) mna.rhsAdd(row, value);
        };
        for (IStaticResidual residual : residuals) residual.addStaticResidual(rhs);
    }

    /** One Newton step of the non-linear parts; true when none of them moved. */
    public boolean updateSolverHooks(IMatrixAccess state, IAdmittanceAdder jacobian) {
        boolean settled = true;
        for (ISolverHook hook : solverHooks) settled &= hook.update(state, jacobian);
        return settled;
    }

    /** One game tick: substeps solver steps, over which each wire's power is averaged. */
    public void tick(int substeps) {
        beginTick(substeps);
        for (int step = 0; step < substeps; step++) singleTick();
    }

    /** Starts a game tick of substeps solver steps: every wire's averaged power starts again. */
    public void beginTick(int substeps) {
        for (AbstractElectricWire wire : wires) wire.beginTick(substeps);
    }

    /** One solver step. A failed step leaves the network to be built again. */
    public void singleTick() {
        if (mna == null) return;
        try {
            if (dirty) {
                for (IElectricNode leaf : new ArrayList<>(leafNodes.keySet())) removeLeaf(leaf);
                findLeaves();
                populateConductanceMatrix();
                dirty = false;
            }
            mna.singleTick();
        } catch (RuntimeException | Error failure) {
            dirty = true;
            throw failure;
        }
        IMatrixAccess state = mna.stateVector();
        for (INode node : nodes) {
            double value = state.safe_get(node.getIndex(), 0);
            if (node instanceof IElectricNode electric) electric.setVoltage(value);
            else if (node instanceof CouplingNode coupling) coupling.setStateValue(value);
        }
        for (ISolverHook hook : leafInnerHooks) hook.update(state, mna::jacobianAdd);
        for (IMultiHooks hook : multiHooks) hook.postMicroTick();
    }

    /** Takes every node whose only link is a plain wire to a node that stays in the system out of the system. */
    private void findLeaves() {
        Map<IElectricNode, List<INetworkElement>> links = new IdentityHashMap<>();
        for (AbstractElectricWire wire : wires)
            for (IElectricNode node : wire.coupledNodes())
                if (node != null) links.computeIfAbsent(node, ignored -> new ArrayList<>()).add(wire);
        for (INode node : nodes)
            if (node instanceof ICouplingNode coupling)
                for (IElectricNode coupled : coupling.coupledNodes())
                    if (coupled != null) links.computeIfAbsent(coupled, ignored -> new ArrayList<>()).add(coupling);
        Map<IElectricNode, IElectricNode> leaves = new LinkedHashMap<>();
        for (INode node : nodes)
            if (node instanceof IElectricNode electric) {
                IElectricNode parent = parent(electric, links);
                if (parent != null && parent(parent, links) == null) leaves.put(electric, parent);
            }
        leaves.forEach(this::makeLeaf);
    }

    /** The far end of a node's only link, if that link is a plain wire to another node of this network. */
    private IElectricNode parent(IElectricNode node, Map<IElectricNode, List<INetworkElement>> links) {
        List<INetworkElement> linked = links.get(node);
        if (linked == null || linked.size() != 1 || !(linked.getFirst() instanceof ElectricWire wire)) return null;
        IElectricNode other = wire.getNode1() == node ? wire.getNode2() : wire.getNode1();
        return other != null && other != node && other.getNetwork() == this ? other : null;
    }

    public void makeLeaf(IElectricNode leaf, IElectricNode parent) {
        swapNodes(leaf, nodes.getLast());
        nodes.removeLast();
        leaf.setIndex(-1);
        leafNodes.put(leaf, parent);
        leafInnerHooks.add(new LeafVoltage(leaf, parent));
    }

    public void removeLeaf(IElectricNode leaf) {
        IElectricNode parent = leafNodes.remove(leaf);
        if (parent == null) return;
        leafInnerHooks.remove(new LeafVoltage(leaf, parent));
        leaf.setIndex(nodes.size());
        nodes.add(leaf);
        setDirty();
    }

    private static boolean grounded(Collection<IElectricNode> coupled) {
        for (IElectricNode node : coupled)
            if (node == null) return true;
        return false;
    }

    private record LeafVoltage(IElectricNode leaf, IElectricNode parent) implements ISolverHook {
        @Override public boolean update(IMatrixAccess state, IAdmittanceAdder jacobian) {
            leaf.setVoltage(state.safe_get(parent.getIndex(), 0));
            return true;
        }
    }
}
