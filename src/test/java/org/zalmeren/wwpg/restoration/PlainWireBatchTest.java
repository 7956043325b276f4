/*
 * Checks that PlainWireBatch leaves every plain PG wire with exactly the power PG's own per-step
 * path gives, and that a change to the network makes it build a new batch. batchMatchesPlainPath
 * builds its circuit in a world, and PlainWireBatchVerifyTest calls it too.
 * unsupportedHooksTakeThePlainPath builds an ElectricalNetwork directly. Both read the number of
 * batched steps through the network's PlainWireBatch.NetworkAccess view and compare power with the
 * sum assertPlainPower rebuilds.
 */
package org.zalmeren.wwpg.restoration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedConfigs;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.devices.ResistorBlockEntity;
import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.FloatingNode;
import org.patryk3211.powergrid.electricity.sim.node.VoltageSourceCoupling;
import org.patryk3211.powergrid.electricity.sim.special.PNJunctionWire;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.WireEntity;
import org.zalmeren.wwpg.experimental.PlainWireBatch;

/** Job W5: the experimental plain-wire batch gives PG's plain wire power, and a structural change discards it. */
class PlainWireBatchTest {
    @BeforeAll
    static void load() {
        // Mods are loaded once for the class.
        ModLoader.loadMods();
    }

    @Test
    void batchGivesThePlainPathsPowerAndIsDiscardedOnChange() {
        // The body is a static method so that the verification test can run the same circuit.
        batchMatchesPlainPath();
    }

    /**
     * The plan's rule: a hook of another type makes the whole network take PG's own path, and taking it out
     * brings the batch back.
     */
    @Test
    void unsupportedHooksTakeThePlainPath() {
        ElectricalNetwork network = new ElectricalNetwork();
        FloatingNode a = new FloatingNode(), b = new FloatingNode();
        network.addNode(a);
        network.addNode(b);
        // Node a is driven by the coupling against null. Wire upper joins a to b and wire lower
        // joins b to null, so the two wires lie in series across it.
        network.addNode(new VoltageSourceCoupling(a, null, 10));
        ElectricWire upper = new ElectricWire(a, b, 50), lower = new ElectricWire(b, null, 50);
        network.addWire(upper);
        network.addWire(lower);
        // Read as NetworkAccess to reach wwpg$batchedSteps, a running count of the steps the batch
        // has taken.
        var access = (PlainWireBatch.NetworkAccess) network;
        network.tick(4);
        // Two ticks let the batch form and run, so the count is above 0.
        network.tick(4);
        long batched = access.wwpg$batchedSteps();
        assertTrue(batched > 0);
        // A diode is the hook of another type.
        PNJunctionWire diode = new PNJunctionWire(1e-12, 1, 25, 1, b, null);
        network.addWire(diode);
        network.tick(4);
        network.tick(4);
        // The count must not grow at all: one unbatched wire sends the whole network down PG's
        // path.
        assertEquals(batched, access.wwpg$batchedSteps(), "a diode is not batched, and nothing else is then");
        // upper, now on PG's own path, still gets the same power.
        assertPlainPower(upper);
        assertNotEquals(0, diode.power());
        network.removeWire(diode);
        network.tick(4);
        // Once the diode is gone, a single tick is enough for batching to resume.
        assertTrue(access.wwpg$batchedSteps() > batched);
        assertPlainPower(upper);
    }

    /** A 10 V source feeding a 100 ohm resistor over two PG wires; a third wire is added later. */
    static void batchMatchesPlainPath() {
        MinecraftServer server = new MinecraftServer();
        server.startServer();
        ServerLevel level = server.overworld();
        Site site = new Site(level);
        BlockPos source = new BlockPos(0, 64, 0), load = new BlockPos(3, 64, 0);
        site.place(ModdedBlocks.VOLTAGE_SOURCE, source);
        site.place(ModdedBlocks.RESISTOR, load);
        site.wire(source, 0, load, 0);
        site.wire(load, 1, source, 1);
        ResistorBlockEntity resistor = (ResistorBlockEntity) level.getBlockEntity(load);
        // Three ticks let the network form and the batch be built before the count is read.
        for (int i = 0; i < 3; i++) server.tickServer();
        var network = (PlainWireBatch.NetworkAccess) resistor.getResistor().getNetwork();
        // A baseline, so the next tick must raise the count.
        long steps = network.wwpg$batchedSteps();
        server.tickServer();
        assertTrue(network.wwpg$batchedSteps() > steps, "the batch runs the wires' post-step work");
        for (AbstractElectricWire wire : wires(level)) assertPlainPower(wire);
        assertPlainPower(resistor.getResistor());
        // The resistor takes 1 W, to within 0.01.
        assertEquals(1, resistor.getResistor().power(), 0.01);

        // A second wire in parallel changes the network: its power shows only if the old batch was discarded.
        site.wire(source, 0, load, 0);
        server.tickServer();
        server.tickServer();
        List<AbstractElectricWire> lines = wires(level);
        // The two first wires and the one added in parallel.
        assertEquals(3, lines.size());
        for (AbstractElectricWire wire : lines) {
            // A wire at 0 would also pass the plain-power check, so each line must carry power as
            // well.
            assertNotEquals(0, wire.power());
            assertPlainPower(wire);
        }
        server.stopServer();
    }

    private static List<AbstractElectricWire> wires(ServerLevel level) {
        // Collects the line of every wire entity in the level; a wire whose part is not a
        // TransmissionLinePart fails the cast.
        List<AbstractElectricWire> lines = new ArrayList<>();
        for (Entity entity : level.getAllEntities())
            if (entity instanceof WireEntity wire) lines.add(((TransmissionLinePart) wire.getWire()).getLine());
        return lines;
    }

    /** PG's plain path: each step adds the wire's own power over the step count. */
    private static void assertPlainPower(AbstractElectricWire wire) {
        // Rebuilds PG's sum in the same order: internalPower / steps added steps times. Rounding
        // therefore matches, and assertEquals needs no tolerance; with 4 steps and internalPower
        // 1.0, that is 0.25 four times, giving 1.0.
        int steps = ModdedConfigs.server().electricity.solver.multiTicks.get();
        double plain = 0;
        for (int i = 0; i < steps; i++) plain += wire.internalPower() / steps;
        assertEquals(plain, wire.power());
    }
}
