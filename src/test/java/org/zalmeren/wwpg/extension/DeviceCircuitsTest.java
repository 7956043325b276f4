/*
 * Checks that add-on devices, described as circuits of typed elements, are solved together with
 * native PG blocks, and that broken providers are isolated and reported. Play.claim registers each
 * device's block at class initialisation, before the shared load() runs the mods. Each test gets a
 * fresh server, and results are read from each device's last commit. The first test wires a PG
 * voltage source to HEATER and SUPPLY to a PG resistor. The second test solves one self-contained
 * circuit that uses every model kind.
 */
package org.zalmeren.wwpg.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.collections.ModdedConfigs;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.devices.VoltageSourceBlockEntity;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.zalmeren.wwpg.api.*;

/** Job A2: add-on device circuits are solved with native PG parts and committed, and broken ones are isolated. */
class DeviceCircuitsTest {
    /**
     * Two 100 ohm resistors in parallel across terminals a and b, so each one sees the full
     * terminal voltage.
     */
    static final Play.Device HEATER = new Play.Device("lampaddon:heaters", Play.AB, context -> new CircuitDescription(Play.AB, List.of(),
            List.of(new Element("r1", "a", "b", new ElectricalModel.Resistor(100)), new Element("r2", "a", "b", new ElectricalModel.Resistor(100))), Set.of()));
    /**
     * A 20 V source across a and b that is later wired to a native PG resistor.
     */
    static final Play.Device SUPPLY = new Play.Device("lampaddon:supplies", Play.AB, context -> new CircuitDescription(Play.AB, List.of(),
            List.of(new Element("v", "a", "b", new ElectricalModel.VoltageSource(20))), Set.of()));
    /**
     * The provider throws on every prepare call, so its device never supplies a circuit.
     */
    static final Play.Device THROWER = new Play.Device("lampaddon:throwers", Play.AB, context -> { throw new IllegalStateException("thrower is out of order"); });
    /** Its circuit leaves out the terminals its geometry shows. */
    static final Play.Device LIAR = new Play.Device("lampaddon:liars", Play.AB, context -> CircuitDescription.empty());
    /**
     * ZOO has no terminals: its whole circuit sits on internal nodes.
     */
    static final Play.Device ZOO = new Play.Device("lampaddon:zoo", List.of(), DeviceCircuitsTest::zoo);
    /**
     * Each claim adds a listener to LampAddon.SETUP, so these fields must initialise before load()
     * calls ModLoader.loadMods.
     */
    static final Block HEATER_BLOCK = Play.claim("heater", HEATER), SUPPLY_BLOCK = Play.claim("supply", SUPPLY),
            THROWER_BLOCK = Play.claim("thrower", THROWER), LIAR_BLOCK = Play.claim("liar", LIAR), ZOO_BLOCK = Play.claim("zoo", ZOO);

    MinecraftServer server;
    ServerLevel level;

    /**
     * Mods are loaded once for the class.
     */
    @BeforeAll static void load() { ModLoader.loadMods(); }
    /**
     * A fresh server for each test keeps one test's commits and networks out of the other's.
     */
    @BeforeEach void start() { server = new MinecraftServer(); server.startServer(); level = server.overworld(); }
    @AfterEach void stop() { server.stopServer(); }

    @Test
    void deviceWiredToPgPartsIsSolvedWithThemAndCommitted() {
        BlockPos source = new BlockPos(0, 64, 0), heater = new BlockPos(3, 64, 0), supply = new BlockPos(0, 64, 4), resistor = new BlockPos(3, 64, 4);
        Play.place(level, source, ModdedBlocks.VOLTAGE_SOURCE);
        ((VoltageSourceBlockEntity) level.getBlockEntity(source)).setVoltage(20);
        Play.place(level, heater, HEATER_BLOCK);
        Play.place(level, supply, SUPPLY_BLOCK);
        Play.place(level, resistor, ModdedBlocks.RESISTOR);
        Play.place(level, new BlockPos(6, 64, 0), THROWER_BLOCK);
        Play.place(level, new BlockPos(6, 64, 4), LIAR_BLOCK);
        Play.tick(server, 1);
        // Terminal 0 goes to terminal 0 and terminal 1 to terminal 1, keeping the source's
        // polarity across the heater.
        for (int terminal = 0; terminal < 2; terminal++) {
            Play.wire(level, source, terminal, heater, terminal);
            Play.wire(level, supply, terminal, resistor, terminal);
        }
        Play.tick(server, 3);

        DeviceResults heated = HEATER.last();
        assertEquals(MeasurementStatus.VALID, heated.status(), heated.detail());
        // The cast selects the int overload, so the boxed config value is compared with the
        // substep count in the tick context.
        assertEquals((int) ModdedConfigs.server().electricity.solver.multiTicks.get(), heated.context().substeps());
        for (String id : List.of("r1", "r2")) {
            ElementResult r = heated.element(id).orElseThrow();
            // 20 V across 100 ohms gives 0.2 A and 20 × 0.2 = 4 W in each parallel resistor.
            assertEquals(20, r.meanVoltageVolts(), .05);
            assertEquals(.2, r.meanCurrentAmps(), 1e-3);
            assertEquals(4, r.meanPowerWatts(), .02);
        }
        // A source reports the current entering its positive node: it delivers, so current and power are negative.
        ElementResult v = SUPPLY.last().element("v").orElseThrow();
        // The PG resistor takes 20 V / 100 ohms = 0.2 A, so the source reports -0.2 A and -4 W.
        assertEquals(-.2, v.meanCurrentAmps(), 1e-3);
        assertEquals(-4, v.meanPowerWatts(), .02);
        // The same solve: PG's own nodes on the resistor carry the device's 20 V.
        var nodes = GlobalElectricNetworks.getWorldNetworks(level).globalExternalNodes;
        // The resistor's voltage is the difference between the global voltages of its two wire
        // endpoints.
        assertEquals(20, nodes.get(new BlockWireEndpoint(resistor, 0)).getVoltage() - nodes.get(new BlockWireEndpoint(resistor, 1)).getVoltage(), .05);

        // A provider that throws and a circuit that disowns its terminals get unavailable results with a detail.
        for (Play.Device broken : List.of(THROWER, LIAR)) {
            assertEquals(MeasurementStatus.ISOLATED, broken.last().status());
            assertTrue(broken.last().detail().startsWith("Invalid extension description"), broken.last().detail());
        }
        // The operator finds the thrower's own message with /wwpg errors.
        var console = server.createCommandSourceStack();
        // The command runs with the server's own command source, and its replies are collected on
        // it.
        server.getCommands().performPrefixedCommand(console, "wwpg errors");
        // A matching line must carry both the thrower's block position and the exception's
        // message.
        assertTrue(console.getMessages().stream().map(Component::getString).anyMatch(line -> line.contains("6, 64, 0") && line.contains("thrower is out of order")),
                console.getMessages().toString());
    }

    @Test
    void everyModelKindIsSolved() {
        Play.place(level, new BlockPos(0, 64, 0), ZOO_BLOCK);
        // No wiring is needed: the zoo is self-contained and grounded at g.
        Play.tick(server, 3);
        DeviceResults zoo = ZOO.last();
        assertEquals(MeasurementStatus.VALID, zoo.status(), zoo.detail());
        assertEquals(0, zoo.node("g").orElseThrow().lastVoltageVolts(), 1e-9);
        // s is fixed by vs, so it reads exactly 10 V.
        assertEquals(10, zoo.node("s").orElseThrow().lastVoltageVolts(), 1e-6);
        // 10 V / 100 ohms = 0.1 A.
        assertEquals(.1, element(zoo, "r").meanCurrentAmps(), 1e-6);
        assertEquals(0, element(zoo, "open").meanCurrentAmps(), 1e-9);
        // With s held at 10 V the capacitor voltage does not change, so its current is zero while
        // its state reads 10 V.
        assertEquals(0, element(zoo, "c").meanCurrentAmps(), 1e-6);
        assertEquals(10, ((ElementState.Capacitor) zoo.state("c").orElseThrow()).voltageVolts(), 1e-6);
        // The inductor is in series with rm from s to g, so it carries 10 / 100 = 0.1 A.
        assertEquals(.1, element(zoo, "l").meanCurrentAmps(), 1e-6);
        assertEquals(.1, ((ElementState.Inductor) zoo.state("l").orElseThrow()).currentAmps(), 1e-6);
        // vs delivers r's 0.1 A plus the l branch's 0.1 A; open and c add nothing, so it reads
        // -0.2 A.
        assertEquals(-.2, element(zoo, "vs").meanCurrentAmps(), 1e-6);
        // A 20 Hz sine over one 4-substep tick, read at each substep's end: 15, 5, -5, 5 V.
        ElementResult ac = element(zoo, "ac");
        assertEquals(5, ac.lastVoltageVolts(), 1e-6);
        // Mean (15 + 5 - 5 + 5) / 4 = 5; RMS sqrt((225 + 25 + 25 + 25) / 4) = sqrt(75); the last
        // reading is 5.
        assertEquals(5, ac.meanVoltageVolts(), 1e-6);
        assertEquals(Math.sqrt(75), ac.rmsVoltageVolts(), 1e-6);
        // The absolute value ignores the current's sign convention.
        assertEquals(.5, Math.abs(element(zoo, "cs").meanCurrentAmps()), 1e-6);
        // All of the source's power goes into rk: 0.5 A through 10 ohms is 5 V, so 2.5 W comes out
        // of cs and 2.5 W goes into rk.
        assertEquals(-element(zoo, "rk").meanPowerWatts(), element(zoo, "cs").meanPowerWatts(), 1e-6);
        ElementResult diode = element(zoo, "d");
        assertTrue(diode.meanVoltageVolts() > .3 && diode.meanVoltageVolts() < 1, "diode drop " + diode.meanVoltageVolts());
        // d and rd are in series, so they carry the same current.
        assertEquals(element(zoo, "rd").meanCurrentAmps(), diode.meanCurrentAmps(), 1e-6);
        // Ratio 2 on 20 V: 40 V across the secondary's 100 Ω; the primary carries 0.8 A in, as much power as the load takes.
        assertEquals(40, zoo.node("ts").orElseThrow().lastVoltageVolts(), 1e-6);
        // 40 V / 100 ohms = 0.4 A on the secondary; the primary carries 0.4 × 2 = 0.8 A, and 20 ×
        // 0.8 = 40 × 0.4 = 16 W.
        assertEquals(.4, element(zoo, "rt").meanCurrentAmps(), 1e-6);
        assertEquals(.8, element(zoo, "t").meanCurrentAmps(), 1e-6);
        assertEquals(element(zoo, "rt").meanPowerWatts(), element(zoo, "t").meanPowerWatts(), 1e-6);
        // cv applies 0.5 × V(s) = 0.5 × 10 = 5 V.
        assertEquals(5, element(zoo, "rv").meanVoltageVolts(), 1e-6);
        // cc drives 0.01 × 10 = 0.1 A through 100 ohms, which is 10 V; the absolute value drops
        // the sign.
        assertEquals(10, Math.abs(element(zoo, "rc").meanVoltageVolts()), 1e-6);
    }

    /**
     * Fails with the missing element's id instead of a bare NoSuchElementException.
     */
    private static ElementResult element(DeviceResults results, String id) {
        return results.element(id).orElseThrow(() -> new AssertionError("no result for " + id));
    }

    /** Every model kind once, on internal nodes around one grounded node g; s feeds only r, open, c and l. */
    private static CircuitDescription zoo(TickContext context) {
        // The node names are turned into InternalNode instances in one stream, and the final set
        // makes g the only grounded node.
        return new CircuitDescription(List.of(), Stream.of("g", "s", "s2", "m", "k", "x", "dn", "tp", "ts", "vo", "co").map(InternalNode::new).toList(), List.of(
                new Element("vs", "s", "g", new ElectricalModel.VoltageSource(10)),
                new Element("r", "s", "g", new ElectricalModel.Resistor(100)),
                new Element("open", "s", "g", new ElectricalModel.Switch(false, 1)),
                new Element("c", "s", "g", new ElectricalModel.Capacitor(1, 10)),
                new Element("l", "s", "m", new ElectricalModel.Inductor(1, .1)),
                new Element("rm", "m", "g", new ElectricalModel.Resistor(100)),
                new Element("cs", "k", "g", new ElectricalModel.CurrentSource(.5)),
                new Element("rk", "k", "g", new ElectricalModel.Resistor(10)),
                new Element("ac", "x", "g", new ElectricalModel.AcVoltageSource(10, 20, 0, 5)),
                new Element("rx", "x", "g", new ElectricalModel.Resistor(10)),
                new Element("vs2", "s2", "g", new ElectricalModel.VoltageSource(10)),
                new Element("d", "s2", "dn", new ElectricalModel.Diode(1e-12, .01, 27, 1)),
                new Element("rd", "dn", "g", new ElectricalModel.Resistor(1000)),
                new Element("vt", "tp", "g", new ElectricalModel.VoltageSource(20)),
                new Element("t", "tp", "g", new ElectricalModel.Transformer("ts", "g", 2)),
                new Element("rt", "ts", "g", new ElectricalModel.Resistor(100)),
                new Element("cv", "vo", "g", new ElectricalModel.ControlledVoltageSource("s", "g", .5)),
                new Element("rv", "vo", "g", new ElectricalModel.Resistor(100)),
                new Element("cc", "co", "g", new ElectricalModel.ControlledCurrentSource("s", "g", .01)),
                new Element("rc", "co", "g", new ElectricalModel.Resistor(100))), Set.of("g"));
    }
}
