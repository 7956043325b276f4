/*
 * Runs PG's solve on small hand-built circuits with the mod's mixins applied and checks the
 * results against circuit laws. It covers voltages along a loaded chain on a sparse matrix, the
 * state left after a failed step or a failed native allocation, conductance updates near leaf
 * nodes, reuse after clear, and a pentode's start. Chain builds a grounded resistor chain fed at
 * its first node, and expected() gives the exact voltages that chain must reach.
 */
package org.zalmeren.wwpg.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.ejml.data.DMatrixSparseCSC;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.FloatingNode;
import org.patryk3211.powergrid.electricity.sim.node.VoltageSourceCoupling;
import org.patryk3211.powergrid.electricity.sim.solver.DynamicallyTypedMatrix;
import org.patryk3211.powergrid.electricity.sim.solver.NativeMNA;
import org.patryk3211.powergrid.electricity.sim.special.PentodeWire;
import org.zalmeren.wwpg.mixin.ElectricalNetworkAccessor;
import org.zalmeren.wwpg.mixin.PgMatrixAccessor;

/** Job W5: PG's solver with the mod's G1 and G2 mixins applied. */
class PgSolverTest {
    /**
     * Volts at the chain's first node, ohms per chain resistor, and amperes injected at one node.
     */
    private static final double SUPPLY = 12, RESISTANCE = 100, INJECTED = 0.03;

    /** A source of SUPPLY volts at nodes[0]; resistors from each node to the next, the last one to ground. */
    private static final class Chain {
        final ElectricalNetwork network = new ElectricalNetwork();
        final List<FloatingNode> nodes = new ArrayList<>();
        final List<ElectricWire> wires = new ArrayList<>();

        /**
         * Wire i runs from node i + 1 (or from ground, for the last wire) to node i. A chain of
         * length n therefore has n resistors, and its last node reaches ground through one of
         * them.
         */
        Chain(int length) {
            for (int i = 0; i < length; i++) network.addNode(node(nodes));
            network.addNode(new VoltageSourceCoupling(nodes.getFirst(), null, (float) SUPPLY));
            for (int i = 0; i < length; i++)
                wire(i + 1 < length ? nodes.get(i + 1) : null, nodes.get(i), RESISTANCE);
        }

        /**
         * Records the wire in wires, so the power check at the end covers it, and adds it to the
         * network.
         */
        ElectricWire wire(FloatingNode first, FloatingNode second, double resistance) {
            ElectricWire wire = new ElectricWire(first, second, resistance);
            wires.add(wire);
            network.addWire(wire);
            return wire;
        }
    }

    private static FloatingNode node(List<FloatingNode> nodes) {
        FloatingNode node = new FloatingNode();
        nodes.add(node);
        return node;
    }

    /**
     * Ohm's and Kirchhoff's laws for a series chain held at SUPPLY on the left and grounded on the right, with
     * INJECTED amperes pushed into node m: the divider voltage plus the injection through both sides in parallel.
     */
    private static double expected(double[] segments, int k, int m) {
        // toK and toM are the resistance from the source node to nodes k and m, each the sum of
        // the segments before that node. total runs all the way to ground.
        double total = 0, toK = 0, toM = 0;
        for (int i = 0; i < segments.length; i++) {
            total += segments[i];
            if (i < k) toK += segments[i];
            if (i < m) toM += segments[i];
        }
        // With the source node held fixed, the injected current sees toM and total - toM in
        // parallel. For 8 segments of 100 ohms and m = 4, that gives 0.03 * 400 * 400 / 800 = 6 V.
        double atM = INJECTED * toM * (total - toM) / total;
        // The injection's rise falls off linearly toward the source for k <= m and toward ground
        // beyond m. At k = m = 4 the divider's 12 * 400 / 800 = 6 V plus 6 V gives 12 V; at k = 6
        // it is 3 + 3 = 6 V. m must be positive, since k = m = 0 would divide zero by zero.
        return SUPPLY * (total - toK) / total + (k <= m ? atM * toK / toM : atM * (total - toK) / (total - toM));
    }

    @Test
    void largeCircuitSolvesOnSparseMatrix() {
        Chain chain = new Chain(8);
        PropertyCurrentSourceWire injection = new PropertyCurrentSourceWire(chain.nodes.get(4), null, 0);
        // From here node 4 receives INJECTED amperes, which expected() adds on top of the divider.
        injection.setCurrent(INJECTED);
        chain.network.addWire(injection);
        double[] segments = {RESISTANCE, RESISTANCE, RESISTANCE, RESISTANCE, RESISTANCE, RESISTANCE, RESISTANCE, RESISTANCE};
        // The second round solves the chain again after a parallel resistor is added, so the
        // rebuilt system is checked too.
        for (int round = 0; round < 2; round++) {
            chain.network.singleTick();
            assertTrue(chain.network.isConverged());
            for (int k = 0; k < 8; k++)
                assertEquals(expected(segments, k, 4), chain.nodes.get(k).getVoltage(), 1e-9, "node " + k);
            // Nine unknowns: eight nodes and the source's current; the matrix stays sparse through a rebuild.
            DynamicallyTypedMatrix matrix = jacobian(chain.network);
            assertInstanceOf(DMatrixSparseCSC.class, ((PgMatrixAccessor) matrix).wwpg$matrix());
            // A second resistor beside the one from node 2 to node 3: same size, built again.
            chain.wire(chain.nodes.get(2), chain.nodes.get(3), RESISTANCE);
            // Two 100 ohm resistors in parallel make 50 ohms for segment 2, which expected() must
            // see in the second round.
            segments[2] = RESISTANCE / 2;
        }
        // Plain wires report V * G * V, in the plain-wire batch's order, to the last bit.
        for (ElectricWire wire : chain.wires) {
            double voltage = wire.potentialDifference();
            assertEquals(voltage * wire.conductance() * voltage, wire.internalPower());
        }
    }

    /**
     * Reads the solver's private jacobian field by reflection; any reflective failure becomes an
     * AssertionError that fails the test.
     */
    private static DynamicallyTypedMatrix jacobian(ElectricalNetwork network) {
        try {
            var field = ((ElectricalNetworkAccessor) network).wwpg$solver().getClass().getDeclaredField("jacobian");
            field.setAccessible(true);
            return (DynamicallyTypedMatrix) field.get(((ElectricalNetworkAccessor) network).wwpg$solver());
        } catch (ReflectiveOperationException failure) {
            throw new AssertionError(failure);
        }
    }

    @Test
    void failedStepIsNotConvergedAndRebuilds() {
        Chain chain = new Chain(2);
        chain.network.singleTick();
        assertTrue(chain.network.isConverged());
        assertFalse(chain.network.isDirty());
        // A second ideal source across the first leaves no solution.
        chain.network.addNode(new VoltageSourceCoupling(chain.nodes.getFirst(), null, (float) (SUPPLY + 1)));
        // Cleared on purpose: the last assertion shows the failed step sets it back to true.
        chain.network.countUpdates = false;
        assertThrows(ArithmeticException.class, chain.network::singleTick);
        // After the ArithmeticException the network is neither converged nor clean, so its next
        // tick starts over.
        assertFalse(chain.network.isConverged());
        assertTrue(chain.network.isDirty());
        assertTrue(chain.network.countUpdates);
    }

    @Test
    void nativeAllocationFailureIsReported() {
        Chain chain = new Chain(2);
        chain.network.singleTick();
        NativeMNA solver = new NativeMNA(chain.network);
        // No dimension was ever named for this directly built NativeMNA, hence
        // dimension=unavailable. The 20000 x 20000 resize fails with an OutOfMemoryError kept as
        // the cause.
        NativeMatrixAllocationError error = assertThrows(NativeMatrixAllocationError.class, () -> solver.allocate(20_000));
        assertTrue(error.getMessage().startsWith(
            "Power Grid native matrix allocation failed (operation=resize, dimension=unavailable, matrix=20000x20000): "),
            error.getMessage());
        assertInstanceOf(OutOfMemoryError.class, error.getCause());
        // The failed allocation leaves the solver unconverged and the network dirty, as a failed
        // step does.
        assertFalse(solver.isConverged());
        assertTrue(chain.network.isDirty());
    }

    @Test
    void conductanceUpdatesCheckCoupledNodes() {
        // A divider with a wire hanging from its middle: the wire's far end is a leaf.
        Chain chain = new Chain(2);
        FloatingNode leaf = node(chain.nodes);
        chain.network.addNode(leaf);
        ElectricWire hanging = chain.wire(chain.nodes.get(1), leaf, RESISTANCE);
        chain.network.singleTick();
        // The first tick classifies the leaf before its wire's resistance changes.
        assertTrue(chain.network.isLeaf(leaf));
        hanging.setResistance(RESISTANCE / 10);
        chain.network.singleTick();
        // No current flows into a leaf, whatever its wire.
        assertFalse(chain.network.isDirty());
        // 12 V over two equal resistors puts 6 V at node 1, and the leaf, carrying no current,
        // matches it in its voltage and through getValue.
        assertEquals(SUPPLY / 2, chain.nodes.get(1).getVoltage(), 1e-9);
        assertEquals(SUPPLY / 2, leaf.getVoltage(), 1e-9);
        assertEquals(SUPPLY / 2, chain.network.getValue(leaf), 1e-9);
        // A leaf sits at no index of its own: a non-finite value read for it reads as 0.
        leaf.setVoltage(Double.NaN);
        assertEquals(0, chain.network.getValue(leaf));

        // A node taken into another network no longer sits at its index here: the update rebuilds instead.
        new ElectricalNetwork().addNode(chain.nodes.get(1));
        chain.wires.getFirst().setResistance(RESISTANCE / 2);
        assertTrue(chain.network.isDirty());
    }

    @Test
    void clearedNetworkStartsWithoutGroundReferences() {
        Chain chain = new Chain(2);
        chain.network.singleTick();
        // After clear(), the same network object takes a new circuit that has no connection to
        // ground.
        chain.network.clear();
        // Reused for a floating circuit: a source across a resistor, with no ground anywhere.
        List<FloatingNode> nodes = new ArrayList<>();
        chain.network.addNode(node(nodes));
        chain.network.addNode(node(nodes));
        chain.network.addNode(new VoltageSourceCoupling(nodes.get(0), nodes.get(1), 5));
        chain.network.addWire(new ElectricWire(nodes.get(0), nodes.get(1), RESISTANCE));
        chain.network.singleTick();
        assertTrue(chain.network.isConverged());
        assertEquals(5, nodes.get(0).getVoltage() - nodes.get(1).getVoltage(), 1e-9);
    }

    @Test
    void newPentodeWaitsForItsBias() {
        ElectricalNetwork network = new ElectricalNetwork();
        List<FloatingNode> nodes = new ArrayList<>();
        // The supply feeds the anode through 10 kilohms and the screen through 20 kilohms, and the
        // cathode sits 100 ohms above ground.
        FloatingNode supply = node(nodes), anode = node(nodes), screen = node(nodes), cathode = node(nodes);
        nodes.forEach(network::addNode);
        network.addNode(new VoltageSourceCoupling(supply, null, 200));
        network.addWire(new ElectricWire(cathode, null, 100));
        network.addWire(new ElectricWire(supply, anode, 10_000));
        network.addWire(new ElectricWire(supply, screen, 20_000));
        PentodeWire tube = new PentodeWire(1e-5, cathode, anode, screen);
        network.addWire(tube);
        network.singleTick();
        assertTrue(network.isConverged());
        assertTrue(anode.getVoltage() > cathode.getVoltage() && screen.getVoltage() > cathode.getVoltage() && tube.current() > 0);
        // Biased now: the tube may hold initialization, until a converged solve releases it.
        assertTrue(PentodeInitialization.hold(network, 1));
        PentodeInitialization.converged(network);
        // hold answers true for this network until converged() is reported for it, then false.
        assertFalse(PentodeInitialization.hold(network, 1));
    }
}
