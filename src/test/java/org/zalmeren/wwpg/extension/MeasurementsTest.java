/*
 * Reads device, single-terminal and two-terminal voltages through ElectricalMeasurements before
 * and after a solve. A PG voltage source set to 20 V feeds a 100 ohm heater. An unwired source
 * gives a network with no common reference. Two grounded cells share the earth reference, a
 * clashing circuit cannot be solved, and a throwing provider is isolated. The test also checks
 * that negative terminal indexes are rejected and that a removed device reads NOT_READY again.
 */
package org.zalmeren.wwpg.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.devices.VoltageSourceBlockEntity;
import org.zalmeren.wwpg.api.*;
import org.zalmeren.wwpg.api.neoforge.ElectricalMeasurements;

/** Job A3: device, terminal and differential readings through the installed measurement service. */
class MeasurementsTest {
    static final Block HEATER = Play.claim("heater", new Play.Device("lampaddon:heaters", Play.AB, context -> new CircuitDescription(Play.AB, List.of(),
            List.of(new Element("r", "a", "b", new ElectricalModel.Resistor(100))), Set.of())));
    /** Two ideal sources of different voltages in parallel: no solution exists. */
    static final Block CLASH = Play.claim("clash", new Play.Device("lampaddon:clashes", List.of(), context -> new CircuitDescription(List.of(),
            List.of(new InternalNode("p"), new InternalNode("n")), List.of(new Element("v1", "p", "n", new ElectricalModel.VoltageSource(10)),
            new Element("v2", "p", "n", new ElectricalModel.VoltageSource(20))), Set.of("n"))));
    /** A 10 V source between its terminals, b grounded: separate cells of it share the earth as reference. */
    static final Block CELL = Play.claim("cell", new Play.Device("lampaddon:cells", Play.AB, context -> new CircuitDescription(Play.AB, List.of(),
            List.of(new Element("v", "a", "b", new ElectricalModel.VoltageSource(10))), Set.of("b"))));
    /**
     * The provider throws on every prepare call, so its device is isolated instead of solved.
     */
    static final Block THROWER = Play.claim("thrower", new Play.Device("lampaddon:throwers", Play.AB, context -> { throw new IllegalStateException("broken"); }));

    @Test
    void readingsFollowTheSolve() {
        ModLoader.loadMods();
        MinecraftServer server = new MinecraftServer();
        server.startServer();
        ServerLevel level = server.overworld();
        BlockPos source = new BlockPos(0, 64, 0), heater = new BlockPos(3, 64, 0), lone = new BlockPos(0, 64, 6);
        Play.place(level, source, ModdedBlocks.VOLTAGE_SOURCE);
        ((VoltageSourceBlockEntity) level.getBlockEntity(source)).setVoltage(20);
        // This second PG source is never wired, so it forms its own network with no reference
        // shared with the heater.
        Play.place(level, lone, ModdedBlocks.VOLTAGE_SOURCE);
        Play.place(level, heater, HEATER);
        Play.place(level, new BlockPos(6, 64, 0), CLASH);
        Play.place(level, new BlockPos(6, 64, 6), THROWER);
        BlockPos cell = new BlockPos(0, 64, 10), otherCell = new BlockPos(6, 64, 10);
        Play.place(level, cell, CELL);
        Play.place(level, otherCell, CELL);
        // Before any tick has run, neither an add-on device nor a PG terminal has a reading.
        assertEquals(MeasurementStatus.NOT_READY, ElectricalMeasurements.read(level, heater).status());
        assertEquals(MeasurementStatus.NOT_READY, ElectricalMeasurements.readTerminal(level, source, 0).status());
        Play.tick(server, 1);
        for (int terminal = 0; terminal < 2; terminal++) Play.wire(level, source, terminal, heater, terminal);
        Play.tick(server, 3);

        assertEquals(MeasurementStatus.VALID, ElectricalMeasurements.read(level, heater).status());
        // 20 V / 100 ohms = 0.2 A.
        assertEquals(.2, ElectricalMeasurements.read(level, heater).element("r").orElseThrow().meanCurrentAmps(), 1e-3);
        assertEquals(20, volts(ElectricalMeasurements.readVoltageBetween(level, heater, 0, heater, 1)), .05);
        // Single-terminal readings are voltages against a reference, so only their difference is
        // checked against the source's 20 V.
        assertEquals(20, volts(ElectricalMeasurements.readTerminal(level, source, 0)) - volts(ElectricalMeasurements.readTerminal(level, source, 1)), 1e-6);
        // Terminals of networks with no common reference cannot be compared.
        VoltageMeasurement apart = ElectricalMeasurements.readVoltageBetween(level, heater, 0, lone, 0);
        assertEquals(MeasurementStatus.NOT_READY, apart.status(), apart.detail());
        assertEquals(10, volts(ElectricalMeasurements.readTerminal(level, cell, 0)), 1e-6);
        // Cell a is 10 V above its grounded b, and the other cell's grounded b is at earth
        // potential, so the two read 10 V apart.
        assertEquals(10, volts(ElectricalMeasurements.readVoltageBetween(level, cell, 0, otherCell, 1)), 1e-6);
        // CLASH at this position reads SOLVE_FAILED.
        assertEquals(MeasurementStatus.SOLVE_FAILED, ElectricalMeasurements.read(level, new BlockPos(6, 64, 0)).status());
        // THROWER at this position reads ISOLATED.
        assertEquals(MeasurementStatus.ISOLATED, ElectricalMeasurements.read(level, new BlockPos(6, 64, 6)).status());
        // A negative terminal index is refused as an argument error instead of being reported as a
        // status.
        assertThrows(IllegalArgumentException.class, () -> ElectricalMeasurements.readTerminal(level, heater, -1));
        assertThrows(IllegalArgumentException.class, () -> ElectricalMeasurements.readVoltageBetween(level, heater, 0, source, -1));

        // One tick after the block is removed, both its device reading and its terminal reading
        // fall back to NOT_READY.
        level.removeBlock(heater, false);
        Play.tick(server, 1);
        assertEquals(MeasurementStatus.NOT_READY, ElectricalMeasurements.read(level, heater).status());
        assertEquals(MeasurementStatus.NOT_READY, ElectricalMeasurements.readTerminal(level, heater, 0).status());
        server.stopServer();
    }

    /**
     * Asserts VALID first, so a wrong status fails with the measurement's detail instead of an
     * empty Optional.
     */
    private static double volts(VoltageMeasurement measurement) {
        assertEquals(MeasurementStatus.VALID, measurement.status(), measurement.detail());
        return measurement.voltage().orElseThrow().meanVoltageVolts();
    }
}
