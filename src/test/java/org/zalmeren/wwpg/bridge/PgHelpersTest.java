/*
 * Exercises the bridge's helpers around PG networks: one matrix-assembly scope per solver, the
 * allocation error's message, moving a branch between nodes, splitting a network into islands at
 * transmission lines, keeping transformer windings in separate regions, and removing a wire from
 * every network and the graph. Most tests build a small circuit by hand through the two helpers,
 * tick it, and compare node voltages with divider values worked out from its resistances.
 */
package org.zalmeren.wwpg.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.NetworkGraph;
import org.patryk3211.powergrid.electricity.sim.node.FloatingNode;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.node.TransformerCoupling;
import org.patryk3211.powergrid.electricity.sim.node.VoltageSourceCoupling;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLine;
import org.zalmeren.wwpg.mixin.ElectricalNetworkAccessor;

/** The bridge's helpers around PG networks: their rules and error paths. */
class PgHelpersTest {
    /**
     * Creates count owned floating nodes with a null owner and adds each to the network, returning
     * them in creation order.
     */
    private static FloatingNode[] nodes(ElectricalNetwork network, int count) {
        FloatingNode[] nodes = new FloatingNode[count];
        for (int i = 0; i < count; i++) network.addNode(nodes[i] = new OwnedFloatingNode(null));
        return nodes;
    }

    /**
     * Registers the wire in the network, which the solve reads, and in the graph, which island
     * discovery and reconnection read. It returns the wire with its own type, so callers keep
     * subclass methods.
     */
    private static <W extends AbstractElectricWire> W wire(ElectricalNetwork network, NetworkGraph graph, W wire) {
        network.addWire(wire);
        graph.connect(wire.getNode1(), wire.getNode2(), wire);
        return wire;
    }

    @Test
    void matrixScopeIsOnePerSolver() {
        ElectricalNetwork network = new ElectricalNetwork();
        var solver = ((ElectricalNetworkAccessor) network).wwpg$solver();
        // While a scope is open for a solver, a second begin on that solver throws. Closing an
        // inner scope on another solver must not release the outer one, as the repeated check
        // shows.
        try (MatrixBuildScope outer = MatrixBuildScope.begin(solver)) {
            assertThrows(IllegalStateException.class, () -> MatrixBuildScope.begin(solver));
            // Another solver may assemble inside.
            try (MatrixBuildScope inner = MatrixBuildScope.begin(((ElectricalNetworkAccessor) new ElectricalNetwork()).wwpg$solver())) {
                assertNotSame(outer, inner);
            }
            assertThrows(IllegalStateException.class, () -> MatrixBuildScope.begin(solver));
        }
        // Once the outer scope is closed, the solver is free again, so a new scope opens and
        // closes at once.
        MatrixBuildScope.begin(solver).close();
    }

    @Test
    void allocationErrorNamesItsDimension() {
        NativeMatrixAllocationError error = new NativeMatrixAllocationError("resize", 1200, new OutOfMemoryError("no room"));
        // Naming the dimension after construction fills the dimension slot of the message, and the
        // given 1200 is printed as a square matrix size.
        error.inDimension(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
        assertEquals("Power Grid native matrix allocation failed (operation=resize, dimension=minecraft:overworld, "
            + "matrix=1200x1200): no room", error.getMessage());
    }

    @Test
    void catenaryHandoverKeepsOwnership() {
        NetworkGraph graph = new NetworkGraph();
        ElectricalNetwork network = new ElectricalNetwork();
        FloatingNode[] n = nodes(network, 3);
        network.addNode(new VoltageSourceCoupling(n[0], null, 10));
        wire(network, graph, new ElectricWire(n[1], null, 100));
        wire(network, graph, new ElectricWire(n[2], null, 100));
        PropertyCurrentSourceWire branch = wire(network, graph, new PropertyCurrentSourceWire(n[0], n[1], 0.01));
        network.singleTick();
        // The 10 V source at n[0] feeds n[1] through the branch, and n[1] goes to ground through
        // 100 ohms; the test expects half the source there.
        assertEquals(5, n[1].getVoltage(), 1e-9);

        FloatingNode foreign = new FloatingNode();
        new ElectricalNetwork().addNode(foreign);
        // A node held by another network is refused, and the branch keeps n[1] as its second end.
        assertThrows(IllegalArgumentException.class, () -> branch.reconnect(graph, n[0], foreign));
        assertSame(n[1], branch.getNode2());

        branch.reconnect(graph, n[0], n[2]);
        // Reconnecting moves the branch's graph edge from n[1] to n[2]. After the next tick, n[1]
        // has no feed and reads 0 V, while n[2] takes over the 5 V.
        assertTrue(graph.getWires(n[2]).contains(branch) && !graph.getWires(n[1]).contains(branch));
        network.singleTick();
        assertEquals(0, n[1].getVoltage(), 1e-9);
        assertEquals(5, n[2].getVoltage(), 1e-9);
    }

    @Test
    void islandsSplitAtTransmissionLines() {
        WorldNetworks world = new WorldNetworks();
        ElectricalNetwork network = world.newNetwork();
        FloatingNode[] n = nodes(network, 3);
        network.addNode(new VoltageSourceCoupling(n[0], null, 10));
        wire(network, world.globalGraph, new ElectricWire(n[0], n[1], 100));
        wire(network, world.globalGraph, new TransmissionLine(n[1], n[2], 100));
        ElectricWire load = wire(network, world.globalGraph, new ElectricWire(n[2], null, 100));

        // The line is the only path between its ends, so discovery replaces the original network
        // with two networks: one for n[0]'s side and one for n[2] and its load wire.
        IndexedIslandDiscovery.run(world, network);
        assertFalse(world.subnetworks.contains(network));
        assertEquals(2, world.subnetworks.size());
        assertNotSame(n[0].getNetwork(), n[2].getNetwork());
        assertSame(n[2].getNetwork(), load.getNetwork());
        // The port pair carries the line's current between the two networks, a 300 ohm divider: in every step the
        // load takes what the line takes from the first network.
        for (int tick = 0; tick < 40; tick++) {
            world.subnetworks.forEach(ElectricalNetwork::singleTick);
            assertEquals(10 - n[1].getVoltage(), n[2].getVoltage(), 1e-9);
        }
        // After 40 ticks the split circuit has settled where the unsplit one would sit: n[1] at 10
        // * 200 / 300 V and n[2] at 10 * 100 / 300 V.
        assertEquals(20.0 / 3, n[1].getVoltage(), 1e-9);
        assertEquals(10.0 / 3, n[2].getVoltage(), 1e-9);


        // With a second path beside it, a line is ordinary circuitry: nothing is split.
        WorldNetworks other = new WorldNetworks();
        ElectricalNetwork ring = other.newNetwork();
        FloatingNode[] r = nodes(ring, 2);
        ring.addNode(new VoltageSourceCoupling(r[0], null, 10));
        TransmissionLine line = wire(ring, other.globalGraph, new TransmissionLine(r[0], r[1], 100));
        wire(ring, other.globalGraph, new ElectricWire(r[0], r[1], 100));
        wire(ring, other.globalGraph, new ElectricWire(r[1], null, 100));
        // The parallel ElectricWire puts the line in a loop, so the set keeps just the original
        // network, which still owns the line.
        IndexedIslandDiscovery.run(other, ring);
        assertEquals(Set.of(ring), other.subnetworks);
        assertSame(ring, line.getNetwork());
    }

    @Test
    void transformerWindingsStaySeparateRegions() {
        ElectricalNetwork network = new ElectricalNetwork();
        FloatingNode[] n = nodes(network, 4);
        network.addNode(new VoltageSourceCoupling(n[0], null, 10));
        // The map handed to partition lists the windings n[0]-n[1] and n[2]-n[3], which the
        // assertions show stay in separate regions.
        TransformerCoupling transformer = TransformerCoupling.create(2, n[0], n[1], n[2], n[3]);
        network.addNode(transformer);
        ElectricWire primaryReturn = new ElectricWire(n[1], null, 1);
        ElectricWire secondaryLoad = new ElectricWire(n[2], n[3], 100);
        ElectricWire reference = new ElectricWire(n[3], null, 1e9);
        List<AbstractElectricWire> wires = List.of(primaryReturn, secondaryLoad, reference);

        Map<IElectricNode, ReferenceIslands.Region> regions = ReferenceIslands.partition(network, wires, Set.of(reference),
            Map.of(transformer, List.of(List.of(n[0], n[1]), List.of(n[2], n[3]))));
        // primaryReturn's 1 ohm path to ground is what grounds the primary region.
        assertTrue(regions.get(n[0]).grounded);
        assertSame(regions.get(n[0]), regions.get(n[1]));
        assertSame(regions.get(n[2]), regions.get(n[3]));
        assertNotSame(regions.get(n[0]), regions.get(n[2]));
        // The numerical reference wire does not ground the secondary.
        assertFalse(regions.get(n[2]).grounded);
    }

    @Test
    void ownedWireLeavesEveryNetworkAndTheGraph() {
        NetworkGraph graph = new NetworkGraph();
        ElectricalNetwork first = new ElectricalNetwork(), second = new ElectricalNetwork();
        FloatingNode a = nodes(first, 1)[0], b = nodes(second, 1)[0];
        ElectricWire wire = wire(first, graph, new ElectricWire(a, b, 10));
        second.addWire(wire);
        // Ticking both networks first leaves them clean, so the dirty flags checked after removal
        // come from the removal itself.
        first.singleTick();
        second.singleTick();
        // The wire sits in both networks' wire lists but has one graph edge. Removal must take it
        // out of both lists, mark both networks dirty, and leave neither end with an edge.
        OwnedWireRemoval.remove(wire, graph);
        assertFalse(((ElectricalNetworkAccessor) first).wwpg$wires().contains(wire));
        assertFalse(((ElectricalNetworkAccessor) second).wwpg$wires().contains(wire));
        assertTrue(first.isDirty() && second.isDirty());
        assertTrue(graph.getWires(a).isEmpty() && graph.getWires(b).isEmpty());
    }
}
