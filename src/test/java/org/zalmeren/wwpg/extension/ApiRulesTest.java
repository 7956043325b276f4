/*
 * Runs whole-server ticks against devices declared through the API to check the per-tick solve's
 * rules. A device whose commit throws stays out until reported changed, a frozen server commits
 * once more, and changing or removing a device shows in the current of PG's voltage source. Mods
 * load once for the class, and each test gets a fresh server and overworld, stopped afterwards.
 */
package org.zalmeren.wwpg.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.devices.VoltageSourceBlockEntity;
import org.zalmeren.wwpg.api.*;
import org.zalmeren.wwpg.api.neoforge.ElectricalDevices;

/** Jobs A2 and A4: the rules of the per-tick device solve (ApiCircuits, ApiElement) that a device's owner relies on. */
class ApiRulesTest {
    /**
     * HEATER's description reads this each time it is built, so setting it to 50 changes the
     * resistor for the next solve.
     */
    static double ohms = 100;
    static boolean commitFails;
    /**
     * A two-terminal device whose only element is a resistor of the current ohms between terminals
     * a and b, with no internal nodes.
     */
    static final Play.Device HEATER = new Play.Device("lampaddon:heaters", Play.AB, context -> new CircuitDescription(Play.AB, List.of(),
            List.of(new Element("r", "a", "b", new ElectricalModel.Resistor(ohms))), Set.of()));
    /** A grounded 10 V source on 100 ohm whose owner's gameplay code fails while asked to. */
    static final Play.Device FICKLE = new Play.Device("lampaddon:fickle", List.of(), context -> new CircuitDescription(List.of(),
            List.of(new InternalNode("p"), new InternalNode("n")), List.of(new Element("v", "p", "n", new ElectricalModel.VoltageSource(10)),
            new Element("r", "p", "n", new ElectricalModel.Resistor(100))), Set.of("n"))) {
        // The parent records the results first, so this commit counts in commits() even when the
        // gameplay part then throws.
        @Override public void commit(DeviceResults results) {
            super.commit(results);
            if (commitFails) throw new IllegalStateException("gameplay failed");
        }
    };
    static final Block HEATER_BLOCK = Play.claim("heater", HEATER), FICKLE_BLOCK = Play.claim("fickle", FICKLE);

    MinecraftServer server;
    ServerLevel level;

    @BeforeAll static void load() { ModLoader.loadMods(); }
    @BeforeEach void start() { server = new MinecraftServer(); server.startServer(); level = server.overworld(); }
    @AfterEach void stop() { server.stopServer(); }

    @Test
    void aFailedCommitIsLatchedUntilTheDeviceIsReportedChanged() {
        BlockPos pos = new BlockPos(0, 64, 0);
        Play.place(level, pos, FICKLE_BLOCK);
        commitFails = true;
        Play.tick(server, 4);
        // The first commit threw: the device is not solved or committed again, and reads as isolated.
        assertEquals(1, FICKLE.commits().size());
        assertEquals(MeasurementStatus.ISOLATED, ApiCircuits.results(level, pos).status());
        commitFails = false;
        // changed() reports true for the latched device, and the next ticks solve and commit it
        // again.
        assertTrue(ElectricalDevices.changed(level, pos));
        Play.tick(server, 2);
        assertEquals(MeasurementStatus.VALID, FICKLE.last().status());
        // A frozen server commits the frame solved before the freeze once, then nothing.
        int commits = FICKLE.commits().size();
        server.tickRateManager().setFrozen(true);
        Play.tick(server, 3);
        assertEquals(commits + 1, FICKLE.commits().size());
    }

    @Test
    void aChangedCircuitIsRestampedAndARemovedDeviceLeavesTheSolve() {
        BlockPos source = new BlockPos(0, 64, 0), heater = new BlockPos(3, 64, 0);
        Play.place(level, source, ModdedBlocks.VOLTAGE_SOURCE);
        Play.place(level, heater, HEATER_BLOCK);
        Play.tick(server, 1);
        // Each source terminal is wired to the matching heater terminal, closing the loop.
        for (int terminal = 0; terminal < 2; terminal++) Play.wire(level, source, terminal, heater, terminal);
        Play.tick(server, 3);
        var pgSource = ((VoltageSourceBlockEntity) level.getBlockEntity(source)).getSource();
        // 0.1 A flows through 100 ohms; only the magnitude is checked. Halving the resistance to
        // 50 ohms doubles it to 0.2 A.
        assertEquals(.1, Math.abs(pgSource.getCurrent()), 1e-3);
        ohms = 50;
        Play.tick(server, 2);
        assertEquals(.2, HEATER.last().element("r").orElseThrow().meanCurrentAmps(), 1e-3);
        assertEquals(.2, Math.abs(pgSource.getCurrent()), 1e-3);
        level.removeBlock(heater, false);
        Play.tick(server, 2);
        // With the heater gone the loop is open, so the source carries no current.
        assertEquals(0, pgSource.getCurrent(), 1e-9);
    }
}
