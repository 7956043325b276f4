/*
 * Runs restarts of one MinecraftServer object. world() starts it and places a pad, a CEE battery
 * and two PG resistors. Each test wires these with PG wire and a CEE spool through a
 * WiringWorld.Hand, and restarted() starts the server again and replaces level and hand. The tests
 * check that PG wire UUIDs and CEE wire ids at the pad survive restarts; that replacing the pad
 * while the far wire's chunk is unloaded removes its wires and records it in RemovedWires; that a
 * killed PG wire leaves its circuit reading like a twin; and the rules for CEE ids and terminal
 * keys.
 */
package org.zalmeren.wwpg.wiring;

import static net.minecraft.world.InteractionHand.MAIN_HAND;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.INode;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.zalmeren.wwpg.api.LocalPoint;
import org.zalmeren.wwpg.api.MeasurementStatus;
import org.zalmeren.wwpg.api.Terminal;
import org.zalmeren.wwpg.extension.ApiCeeWireIdentities;
import org.zalmeren.wwpg.extension.ApiTerminals;

/**
 * Job W3: an API device's terminal ids and wires keep their identities over a restart; replacing its block
 * retires its wires, and a retired PG wire is not made again from saved data.
 */
class IdentityJobTest {
    /** The pad and a CEE battery in chunk 0,0; a PG resistor in chunk 1,0, so a wire to it is saved there. */
    static final BlockPos PAD = new BlockPos(1, 64, 1), CEE = new BlockPos(4, 64, 1), FAR_PG = new BlockPos(31, 64, 1),
            NEAR_PG = new BlockPos(4, 64, 4);
    /**
     * One server object is restarted in place, so saved data carries across restarted().
     */
    MinecraftServer server;
    ServerLevel level;
    /**
     * Rebuilt on each restart for the current level, holding a PG wire by default.
     */
    WiringWorld.Hand hand;

    @BeforeAll
    static void load() {
        // Mods load once for the whole class; each test only starts the server.
        WiringWorld.loadMods();
    }

    @BeforeEach
    void world() {
        server = new MinecraftServer();
        // Starting the server first gives a level to place the blocks in.
        restarted();
        level.setBlockAndUpdate(PAD, WiringWorld.PAD.defaultBlockState());
        level.setBlockAndUpdate(CEE, CEEBlocks.CREATIVE_BATTERY.get().defaultBlockState());
        level.setBlockAndUpdate(FAR_PG, ModdedBlocks.RESISTOR.defaultBlockState());
        level.setBlockAndUpdate(NEAR_PG, ModdedBlocks.RESISTOR.defaultBlockState());
    }

    @AfterEach
    void stop() {
        server.stopServer();
        // identityRules swaps the pad's terminal list, so the two-terminal list is restored for
        // the next test.
        WiringWorld.terminals = WiringWorld.TWO_TERMINALS;
    }

    @Test
    void identitiesSurviveRestartAndReplacementRetiresWires() {
        // Each pair of clicks lays one PG wire; this one runs from pad terminal 0 to the far
        // resistor's terminal 0.
        assertTrue(hand.wire(MAIN_HAND, PAD, 0) && hand.wire(MAIN_HAND, FAR_PG, 0));
        assertTrue(hand.wire(MAIN_HAND, PAD, 1) && hand.wire(MAIN_HAND, NEAR_PG, 1));
        // The spool joins pad terminal 1 to the battery's node 0.
        ceeSpool(new InWorldNode(1, PAD), new InWorldNode(0, CEE));
        // ceeSpool leaves the spool in the hand, so the PG wire is put back.
        hand.setItemInHand(MAIN_HAND, WiringWorld.Hand.wire());
        tick(2);
        // After two ticks both PG wires exist as entities with UUIDs.
        UUID far = wire(FAR_PG, 0), near = wire(NEAR_PG, 1);
        assertTrue(far != null && near != null);
        Set<UUID> cee = ApiCeeWireIdentities.get(level).idsAt(PAD);
        // Only the one CEE connection touches the pad, so it holds one id.
        assertEquals(1, cee.size());

        server.stopServer();
        // After a restart, the CEE ids must match, the saved PG identities must be the two UUIDs
        // wrapped as SimpleId, and the far wire must be back on pad terminal 0.
        restarted();
        tick(3);
        assertEquals(cee, ApiCeeWireIdentities.get(level).idsAt(PAD));
        assertEquals(Set.of(new WorldNetworks.SimpleId(far), new WorldNetworks.SimpleId(near)),
                ApiTerminals.savedPgWireIdentities(level, PAD));
        assertEquals(far, wire(PAD, 0));

        // Just after the next start, before the far wire is made again, its chunk is saved away and the pad
        // is replaced by another pad: only the saved ownership knows that wire.
        server.stopServer();
        restarted();
        // FAR_PG at x 31 lies in chunk 1 (31 >> 4 = 1), so unloading chunk 1,0 takes the far
        // wire's saved copy out of the loaded world.
        level.getChunkSource().unload(1, 0);
        level.setBlockAndUpdate(PAD, WiringWorld.OTHER_PAD.defaultBlockState());
        // The new pad refuses a wire at once and reports wwpg.device.loading.
        assertFalse(hand.wire(MAIN_HAND, PAD, 0));
        assertEquals("wwpg.device.loading", hand.said());
        tick(2);
        // Two ticks later the near wire entity is gone, the CEE connection is removed, the pad has
        // no CEE ids, and the far UUID is listed as removed.
        assertNull(level.getEntity(near));
        assertFalse(InfrastructureSavedData.load(level).isConnected(new InWorldNode(1, PAD), new InWorldNode(0, CEE)));
        assertTrue(ApiCeeWireIdentities.get(level).idsAt(PAD).isEmpty());
        assertTrue(RemovedWires.get(level).contains(far));

        server.stopServer();
        restarted();
        tick(3);
        // On the next start the far wire is not made again from its chunk, neither end holds it,
        // and pad terminal 0 can take a new wire.
        assertNull(level.getEntity(far));
        assertNull(wire(FAR_PG, 0));
        assertNull(wire(PAD, 0));
        assertTrue(hand.wire(MAIN_HAND, PAD, 0));
    }

    /**
     * A broken PG wire leaves the circuit as if it had never been laid: a 50 ohm load fed by a CEE battery, with a
     * PG wire to a resistor in chunk 1,0 and a PG resistor beside it, reads as its twin without that resistor.
     */
    @Test
    void brokenPgWireLeavesItsCircuitWithin3Ticks() {
        // The twin is a second battery and load wired the same way, with no PG parts, and serves
        // as the reference reading.
        BlockPos load = new BlockPos(1, 64, 7), twin = new BlockPos(1, 64, 16), twinBattery = new BlockPos(4, 64, 10);
        level.setBlockAndUpdate(load, WiringWorld.LOAD.defaultBlockState());
        level.setBlockAndUpdate(twin, WiringWorld.LOAD.defaultBlockState());
        level.setBlockAndUpdate(twinBattery, CEEBlocks.CREATIVE_BATTERY.get().defaultBlockState());
        // Both nodes, 0 and 1, of each battery are spooled to the same node of their load.
        for (int node = 0; node < 2; node++) {
            ceeSpool(new InWorldNode(node, CEE), new InWorldNode(node, load));
            ceeSpool(new InWorldNode(node, twinBattery), new InWorldNode(node, twin));
        }
        hand.setItemInHand(MAIN_HAND, WiringWorld.Hand.wire());
        // With the far wire and the near resistor wired between load terminals 0 and 1, the near
        // resistor sits across the load and lowers its voltage below the twin's by more than 0.02.
        assertTrue(hand.wire(MAIN_HAND, load, 0) && hand.wire(MAIN_HAND, FAR_PG, 0));
        assertTrue(hand.wire(MAIN_HAND, load, 0) && hand.wire(MAIN_HAND, NEAR_PG, 0));
        assertTrue(hand.wire(MAIN_HAND, NEAR_PG, 1) && hand.wire(MAIN_HAND, load, 1));
        tick(3);
        assertTrue(volts(load) < volts(twin) - .02, volts(load) + " beside " + volts(twin));

        // Killing the wire on NEAR_PG terminal 1 breaks that parallel path.
        level.getEntity(wire(NEAR_PG, 1)).kill();
        tick(3);
        // Matching the twin within 1e-6 means nothing of the broken wire is left in the circuit.
        assertEquals(volts(twin), volts(load), 1e-6);
        // Every node and leaf must point back at the subnetwork that lists it, so no stale network
        // remains.
        for (ElectricalNetwork network : GlobalElectricNetworks.getWorldNetworks(level).subnetworks) {
            for (INode node : network.getNodes()) assertSame(network, node.getNetwork());
            for (INode leaf : network.getLeafs()) assertSame(network, leaf.getNetwork());
        }
    }

    /** CEE wire identities are minted per connection and only for API terminals; saved terminal keys hold. */
    @Test
    void identityRules() {
        var infrastructure = InfrastructureSavedData.load(level);
        var connection = new InWorldNodeConnection(new InWorldNode(0, PAD), new InWorldNode(0, CEE));
        ceeSpool(connection.node1(), connection.node2());
        // This connection joins the battery and a PG resistor with no API terminal, so it is
        // expected to get no id.
        ceeSpool(new InWorldNode(1, CEE), new InWorldNode(1, NEAR_PG));
        tick(1);
        var identities = ApiCeeWireIdentities.get(level);
        UUID first = identities.id(connection).orElseThrow();
        assertTrue(identities.id(new InWorldNodeConnection(new InWorldNode(1, CEE), new InWorldNode(1, NEAR_PG))).isEmpty());
        // CEE takes the wire down; the same two terminals wired again make a new wire.
        infrastructure.removeConnection(connection);
        assertTrue(identities.idsAt(PAD).isEmpty());
        // Wiring the same two terminals again mints a new id, different from the first.
        ceeSpool(connection.node1(), connection.node2());
        tick(1);
        UUID second = identities.id(connection).orElseThrow();
        assertNotEquals(first, second);
        assertEquals(Set.of(second), identities.idsAt(PAD));

        // After a restart the pad may not give native id 0 another key.
        server.stopServer();
        // The pad now reports key c for native id 0, unlike the key saved before the restart.
        WiringWorld.terminals = List.of(new Terminal("c", 0, new LocalPoint(.5, 1, .25), .2));
        restarted();
        tick(1);
        // The pad is then not an electric device, and its failures mention the changed stable key.
        assertNull(IElectric.getAt(level, PAD));
        assertTrue(ApiTerminals.failures(level).get(PAD).contains("changed stable key"), ApiTerminals.failures(level).get(PAD));
    }

    private void restarted() {
        // The server must start before overworld() can return the level.
        server.startServer();
        level = server.overworld();
        hand = new WiringWorld.Hand(level);
        hand.setItemInHand(MAIN_HAND, WiringWorld.Hand.wire());
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++)
            server.tickServer();
    }

    /** A CEE spool clicked on two terminals or nodes. */
    private void ceeSpool(InWorldNode from, InWorldNode to) {
        hand.setItemInHand(MAIN_HAND, WiringWorld.Hand.spool());
        for (var node : List.of(from, to))
            hand.use(node.sourcePos(), new BlockWireEndpoint(node.sourcePos(), node.id()).getExactPosition(level));
        // On failure the message shows what the hand reported.
        assertTrue(InfrastructureSavedData.load(level).isConnected(from, to), hand.said());
    }

    /** The load's 50 ohm, as last committed to it. */
    private static double volts(BlockPos load) {
        // Fails unless the load's last committed result is VALID, showing its detail; otherwise
        // returns the mean voltage of its element r.
        var results = WiringWorld.LOADS.get(load);
        assertEquals(MeasurementStatus.VALID, results.status(), results.detail());
        return results.element("r").orElseThrow().meanVoltageVolts();
    }

    /** The UUID of the one PG wire on a terminal, or null when it has none. */
    private UUID wire(BlockPos pos, int terminal) {
        var electric = IElectric.getAt(level, pos);
        // A missing device counts as having no wires; more than one wire on a terminal fails the
        // test.
        var wires = electric == null ? Set.of() : electric.getBehaviour(level, pos, level.getBlockState(pos)).getConnections()
                .getOrDefault(new BlockWireEndpoint(pos, terminal), Set.of());
        assertTrue(wires.size() <= 1, wires::toString);
        // The connections are wire entities, so the UUID is read from the entity.
        return wires.isEmpty() ? null : ((Entity) wires.iterator().next()).getUUID();
    }
}
