/*
 * Replaces a network's set of post-microtick hooks with one hook that handles them all in a single
 * pass. compile records each wire, its kind, and its two nodes as indexes into a de-duplicated
 * node array with each node's solver row. The plan is supported only if the network and solver are
 * of expected exact classes and every wire is accepted. select checks the recorded rows, copies
 * node voltages from the solver and returns a singleton of this batch. postMicroTick gives kind 1
 * and 2 wires their voltage difference and calls every other wire's own hook.
 */
package org.zalmeren.wwpg.experimental;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.bridge.PropertyCurrentSourceWire;
import org.zalmeren.wwpg.bridge.RestorationCoordinator;
import org.zalmeren.wwpg.mixin.ElectricalNetworkAccessor;
import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.GraphedElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.SwitchedWire;
import org.patryk3211.powergrid.electricity.sim.node.CurrentSourceWire;
import org.patryk3211.powergrid.electricity.sim.node.FloatingNode;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.node.INode;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.sim.solver.IMNA;
import org.patryk3211.powergrid.electricity.sim.solver.IMatrixAccess;
import org.patryk3211.powergrid.electricity.sim.solver.IMultiHooks;
import org.patryk3211.powergrid.electricity.sim.solver.JavaMNA;
import org.patryk3211.powergrid.electricity.sim.solver.NativeMNA;
import org.patryk3211.powergrid.electricity.sim.special.CRSeriesWire;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLine;

/**
 * Identity-bound batched post-microtick hook for networks made only of built-in wire hooks.
 *
 * <p>Node voltages are read once per step; plain conductors (and property current sources, if enabled) accumulate
 * their power from those voltages, while the other accepted wires run their own hook.</p>
 */
public final class PlainWireBatch implements IMultiHooks {
    public static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("wwpg.experimental.plainWireBatch", "true"));
    public static final boolean VERIFY = Boolean.getBoolean("wwpg.experimental.plainWireBatch.verify");
    public static final boolean PROPERTIES_ENABLED = ENABLED && Boolean.parseBoolean(
            System.getProperty("wwpg.experimental.plainWireBatch.properties", "true"));
    /**
     * Counters shared by every batch; only reportAndReset zeroes them.
     */
    private static long plans, unsupportedPlans, steps, contributions, voltageReads, scalarFallbacks,
            propertyContributions, propertyScalarFallbacks;
    private static int largestPlainBatch, largestPropertyBatch;

    /** Implemented on wires; accumulates resistive power for the given voltage difference. */
    public interface WireAccess {
        /**
         * A false result is counted as a scalar fallback in postMicroTick, and the wire's own hook
         * is not called for that step.
         */
        boolean wwpg$accumulateResistivePower(double difference);
    }

    /** Implemented on networks to invalidate the cached batch and expose its counters. */
    public interface NetworkAccess {
        void wwpg$invalidateWireBatch();
        long wwpg$batchedSteps();
        long wwpg$batchedContributions();
        long wwpg$batchedPropertyContributions();
    }

    private final ElectricalNetwork network;
    private final AbstractElectricWire[] hooks;
    /**
     * 0 runs the wire's own postMicroTick, 1 is ElectricWire or TransmissionLine, 2 is
     * PropertyCurrentSourceWire when properties are enabled.
     */
    private final byte[] kinds;
    /**
     * Indexes into nodes for each wire's two ends, or -1 where that end has no node.
     */
    private final int[] first, second;
    private final IElectricNode[] nodes;
    /**
     * Solver row of each node when the batch was compiled; select uses it to find voltages and to
     * detect moved nodes.
     */
    private final int[] rows;
    /**
     * Reused buffer, filled by select before each step and read by postMicroTick.
     */
    private final double[] voltages;
    private final boolean supported;
    /**
     * Built once, so select returns the same set every time without allocating.
     */
    private final Set<IMultiHooks> singleton;
    private long lastContributions, lastPropertyContributions;

    private PlainWireBatch(ElectricalNetwork network, Set<IMultiHooks> original) {
        singleton = Collections.singleton(this);
        this.network = network;
        hooks = new AbstractElectricWire[original.size()];
        kinds = new byte[hooks.length];
        first = new int[hooks.length];
        second = new int[hooks.length];
        IdentityHashMap<IElectricNode, Integer> ids = new IdentityHashMap<>();
        ArrayList<IElectricNode> unique = new ArrayList<>();
        // Exact class checks exclude subclasses of the network and solver types.
        boolean safe = network.getClass() == ElectricalNetwork.class || network.getClass() == GraphedElectricalNetwork.class;
        IMNA solver = ((ElectricalNetworkAccessor) network).wwpg$solver();
        safe &= solver != null && (solver.getClass() == JavaMNA.class || solver.getClass() == NativeMNA.class);
        int i = 0, plain = 0, property = 0;
        for (IMultiHooks hook : original) {
            Class<?> type = hook.getClass();
            boolean builtIn = type == ElectricWire.class || type == TransmissionLine.class;
            boolean propertySource = type == PropertyCurrentSourceWire.class;
            boolean supportedKind = builtIn || propertySource || type == CurrentSourceWire.class
                    || type == SwitchedWire.class || type == CRSeriesWire.class;
            // Stopping here leaves later hook slots null, but the plan is then unsupported, so
            // select never hands this batch out.
            if (!supportedKind) { safe = false; break; }
            AbstractElectricWire wire = (AbstractElectricWire) hook;
            // Because && binds tighter than ||, this rejects a wire from another network, a wire
            // with both nodes null, or any end that is not an assigned node of this network.
            if (wire.getNetwork() != network || wire.getNode1() == null && wire.getNode2() == null
                    || !assigned(network, wire.getNode1()) || !assigned(network, wire.getNode2())) { safe = false; break; }
            hooks[i] = wire;
            // CurrentSourceWire, SwitchedWire, CRSeriesWire, and property sources with properties
            // disabled keep kind 0 and run their own hook.
            if (builtIn) { kinds[i] = 1; plain++; }
            else if (propertySource && PROPERTIES_ENABLED) { kinds[i] = 2; property++; }
            first[i] = intern(wire.getNode1(), ids, unique);
            second[i] = intern(wire.getNode2(), ids, unique);
            i++;
        }
        // A set made only of kind-0 wires is unsupported, because batching would save no work.
        supported = safe && plain + property > 0;
        nodes = unique.toArray(IElectricNode[]::new);
        rows = new int[nodes.length];
        voltages = new double[nodes.length];
        for (int n = 0; n < nodes.length; n++) rows[n] = nodes[n].getIndex();
        plans++;
        if (!supported) unsupportedPlans++;
        else {
            largestPlainBatch = Math.max(largestPlainBatch, plain);
            largestPropertyBatch = Math.max(largestPropertyBatch, property);
        }
    }

    public static PlainWireBatch compile(ElectricalNetwork network, Set<IMultiHooks> original) {
        return new PlainWireBatch(network, original);
    }

    public static void invalidate(ElectricalNetwork network) {
        if (ENABLED && network instanceof NetworkAccess access) access.wwpg$invalidateWireBatch();
    }

    /**
     * A null end passes. Otherwise the node must be exactly a FloatingNode or OwnedFloatingNode
     * whose index points back to itself in the owner's node list, and it must not be a leaf of
     * that network.
     */
    private static boolean assigned(ElectricalNetwork owner, IElectricNode node) {
        if (node == null) return true;
        Class<?> type = node.getClass();
        if (type != FloatingNode.class && type != OwnedFloatingNode.class) return false;
        int index = node.getIndex();
        return node.getNetwork() == owner && index >= 0 && index < owner.getNodes().size()
                && owner.getNodes().get(index) == node && !owner.isLeaf(node);
    }

    /**
     * Gives each distinct node, by identity, a dense id in first-seen order; wires (A,B) and
     * (B,null) give A=0 and B=1, so first/second are {0,1} and {1,-1}.
     */
    private static int intern(IElectricNode node, IdentityHashMap<IElectricNode, Integer> ids, ArrayList<IElectricNode> unique) {
        if (node == null) return -1;
        Integer id = ids.get(node);
        if (id != null) return id;
        id = unique.size();
        unique.add(node);
        ids.put(node, id);
        return id;
    }

    public Set<IMultiHooks> select(Set<IMultiHooks> original) {
        // Returning the original set makes the caller run every hook itself. That happens for an
        // unsupported plan, a restoration pause, or a dirty or unconverged network.
        if (!supported || RestorationCoordinator.paused(network) || network.isDirty() || !network.isConverged()) return original;
        IMNA solver = ((ElectricalNetworkAccessor) network).wwpg$solver();
        if (solver == null) return original;
        IMatrixAccess state = solver.stateVector();
        List<INode> liveNodes = network.getNodes();
        for (int i = 0; i < nodes.length; i++) {
            IElectricNode node = nodes[i];
            int row = rows[i];
            if (node.getNetwork() != network || node.getIndex() != row || row >= liveNodes.size()
                    || liveNodes.get(row) != node) { invalidate(network); return original; }
            double voltage = state.safe_get(row, 0);
            // Non-finite voltages are read as 0.
            voltages[i] = Double.isFinite(voltage) ? voltage : 0d;
        }
        voltageReads += nodes.length;
        return singleton;
    }

    @Override public void postMicroTick() {
        long count = 0L, propertyCount = 0L;
        for (int i = 0; i < hooks.length; i++) {
            AbstractElectricWire wire = hooks[i];
            byte kind = kinds[i];
            if (kind != 0) {
                int a = first[i], b = second[i];
                // With voltages {5,3}: ends (0,1) give 2, (0,-1) give 5, and (-1,1) give -3.
                double difference = a < 0 ? -voltages[b] : b < 0 ? voltages[a] : voltages[a] - voltages[b];
                if (((WireAccess) wire).wwpg$accumulateResistivePower(difference)) {
                    count++;
                    if (kind == 2) propertyCount++;
                } else {
                    scalarFallbacks++;
                    if (kind == 2) propertyScalarFallbacks++;
                }
            } else wire.postMicroTick();
        }
        // The last-step values are overwritten every step, while the totals below keep adding up.
        lastContributions = count;
        lastPropertyContributions = propertyCount;
        contributions += count;
        propertyContributions += propertyCount;
        steps++;
    }

    public long lastContributions() { return lastContributions; }
    public long lastPropertyContributions() { return lastPropertyContributions; }

    public static void reportAndReset() {
        if (ENABLED) WorldWidePowerGrid.LOGGER.info(
                "WWPG experimental plain-wire batch: verify={}, plans={}, unsupported={}, steps={}, contributions={}, voltageReads={}, scalarFallbacks={}, largestPlainBatch={}, properties={}, propertyContributions={}, propertyScalarFallbacks={}, largestPropertyBatch={}",
                VERIFY, plans, unsupportedPlans, steps, contributions, voltageReads, scalarFallbacks, largestPlainBatch,
                PROPERTIES_ENABLED, propertyContributions, propertyScalarFallbacks, largestPropertyBatch);
        plans = unsupportedPlans = steps = contributions = voltageReads = scalarFallbacks = 0L;
        propertyContributions = propertyScalarFallbacks = 0L;
        largestPlainBatch = largestPropertyBatch = 0;
    }
}
