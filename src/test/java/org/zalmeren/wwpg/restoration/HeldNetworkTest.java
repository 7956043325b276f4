/*
 * Saves and restarts a server and checks that a restored electrical network is paused by
 * RestorationCoordinator while its chunks or saved wires still load, then resumes at its old
 * readings. The first test puts a voltage source and five devices in the spawn chunk and a
 * resistor load outside it, each device on its own pair of wires. It records the load current, the
 * current on the wire to the CEE motor and the three motor speeds, restarts, and compares them
 * after each hold has ended. The second test unloads and reloads the chunks of a resistor ladder
 * and compares each rung. The helpers always look up block entities and entities by position
 * through the level, so after a restart they read what was loaded back.
 */
package org.zalmeren.wwpg.restoration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.george_vi.electroenergetics.CEEBlocks;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.battery.BatteryBlockEntity;
import org.patryk3211.powergrid.electricity.devices.ResistorBlockEntity;
import org.patryk3211.powergrid.electricity.devices.VoltageSourceBlockEntity;
import org.patryk3211.powergrid.electricity.febridge.FEInverterBlockEntity;
import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.WireEntity;
import org.zalmeren.wwpg.bridge.RestorationCoordinator;

/**
 * Job W4: after a restart, a network whose chunk or saved wires are still loading is held: its wires read 0 and are
 * not converged, PG's and CEE's motors on it stop, a battery and an FE inverter keep their charge; once all has
 * loaded it resumes at the values it had before the restart.
 */
class HeldNetworkTest {
    /** The source and the machines stand in a spawn chunk; the load, and the wires to it, in chunk [2, 0] outside. */
    private static final BlockPos SOURCE = new BlockPos(28, 64, 0), LOAD = new BlockPos(38, 64, 0),
            CEE_MOTOR = new BlockPos(28, 64, 3), MOTOR = new BlockPos(25, 64, 3), CONSTANT = new BlockPos(22, 64, 3),
            BATTERY = new BlockPos(19, 64, 3), INVERTER = new BlockPos(16, 64, 3);
    /**
     * The three devices that drive rotation, in the order their speeds are recorded and compared;
     * assertHeld expects each to be paused and to generate no speed.
     */
    private static final List<BlockPos> MOTORS = List.of(CEE_MOTOR, MOTOR, CONSTANT);

    @BeforeAll
    static void load() {
        // Mods are loaded once for the class, before any test starts a server.
        ModLoader.loadMods();
    }

    @Test
    void heldWhileLoadingThenResumes() {
        MinecraftServer server = new MinecraftServer();
        server.startServer();
        ServerLevel level = server.overworld();
        Site site = new Site(level);
        site.place(ModdedBlocks.VOLTAGE_SOURCE, SOURCE);
        site.place(ModdedBlocks.RESISTOR, LOAD);
        // Indexed one behind at: devices.get(i - 1) goes to at.get(i), because at.get(0) is the
        // load, which is already placed.
        List<Block> devices = List.of(CEEBlocks.ELECTRIC_MOTOR.get(), ModdedBlocks.ELECTRIC_MOTOR,
                ModdedBlocks.CONSTANT_SPEED_MOTOR, ModdedBlocks.BATTERY, ModdedBlocks.FE_INVERTER);
        List<BlockPos> at = List.of(LOAD, CEE_MOTOR, MOTOR, CONSTANT, BATTERY, INVERTER);
        for (int i = 0; i < at.size(); i++) {
            // On i == 0 only the wiring below runs, since the resistor is already placed at LOAD.
            if (i > 0) site.place(devices.get(i - 1), at.get(i));
            // Terminal 0 of the source goes out to terminal 0 of each block and terminal 1 comes
            // back to terminal 1 of the source, so all six stand in parallel across the source on
            // twelve wires.
            site.wire(SOURCE, 0, at.get(i), 0);
            site.wire(at.get(i), 1, SOURCE, 1);
        }
        // Five ticks let the network settle before the reference readings are taken.
        for (int i = 0; i < 5; i++) server.tickServer();
        double current = load(level).getResistor().current(), motorCurrent = motorWire(level).current();
        float[] speeds = new float[MOTORS.size()];
        for (int i = 0; i < speeds.length; i++) speeds[i] = motor(level, MOTORS.get(i)).getTheoreticalSpeed();
        // The first check that the circuit runs at all; these readings become the targets after
        // the restart.
        assertEquals(0.1, current, 0.001);
        for (float speed : speeds) assertTrue(speed > 5, "the motors turn: " + speed);
        // The storage must change here, so a frozen battery and inverter later show a hold and not
        // an idle device.
        assertStorageMoves(server, level, true);
        server.stopServer();

        // The same server instance is started again from what it saved, and the level is fetched
        // afresh from it.
        server.startServer();
        level = server.overworld();
        // Chunk [2, 0], which holds the load and its wires, must still be unloaded, so the test
        // can load it by hand below.
        assertNull(level.getChunkSource().getChunkNow(2, 0));
        server.tickServer();
        // Restored from disk: the source's network is held while its chunks settle.
        assertHeld(server, level);
        // ticks is shared by both waits: the first gives up at 30 ticks in all and the second at
        // 60, and the assertFalse after each fails instead of looping if a hold never ends.
        int ticks = 1;
        while (held(level) && ticks++ < 30) server.tickServer();
        assertFalse(held(level));
        // The load's chunk (and the wires saved in it) loads later, as when a player comes near: held again.
        level.getChunk(2, 0);
        // One tick lets the wires just read back join the network before the hold is checked.
        server.tickServer();
        assertHeld(server, level);
        while (held(level) && ticks++ < 60) server.tickServer();
        assertFalse(held(level));
        // CEE publishes a frame on the next tick and the motor takes it on its own tick after that.
        for (int i = 0; i < 3; i++) server.tickServer();
        // The tolerance of 1e-9 requires the same solution as before the restart, not merely a
        // close one.
        assertEquals(current, load(level).getResistor().current(), 1e-9);
        assertEquals(motorCurrent, motorWire(level).current(), 1e-9);
        // Speeds come back in MOTORS order, as they were recorded.
        for (int i = 0; i < speeds.length; i++) assertEquals(speeds[i], motor(level, MOTORS.get(i)).getTheoreticalSpeed(), 1e-6);
        // Once resumed, the battery and inverter must move again.
        assertStorageMoves(server, level, true);
        server.stopServer();
    }

    /** A ladder of 20 resistors on two rails of wires, across four chunks, reads as it did once its chunks unload and load again. */
    @Test
    void reloadedLadderReadsAsBefore() {
        MinecraftServer server = new MinecraftServer();
        server.startServer();
        ServerLevel level = server.overworld();
        Site site = new Site(level);
        // Each rung stands 3 blocks east of the one before, the first 3 from the source, and links
        // to it on both terminals, so rung i hangs from rung i - 1 and the rails form a chain.
        BlockPos source = new BlockPos(40, 64, 40);
        site.place(ModdedBlocks.VOLTAGE_SOURCE, source);
        List<BlockPos> rungs = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // getLast is the rung placed in the previous pass.
            BlockPos rung = source.offset(3 * i + 3, 0, 0), previous = i == 0 ? source : rungs.getLast();
            site.place(ModdedBlocks.RESISTOR, rung);
            site.wire(previous, 0, rung, 0);
            site.wire(previous, 1, rung, 1);
            rungs.add(rung);
        }
        for (int i = 0; i < 5; i++) server.tickServer();
        // Currents are recorded per rung, in placement order.
        double[] before = rungs.stream().mapToDouble(rung -> ((ResistorBlockEntity) level.getBlockEntity(rung)).getResistor().current()).toArray();

        // The source itself stands in chunk [2, 2], so it is among the blocks read back.
        for (int x = 2; x <= 5; x++) level.getChunkSource().unload(x, 2);
        server.tickServer();
        for (int x = 2; x <= 5; x++) level.getChunk(x, 2);
        // The network is looked up after the reload, from the source as loaded back.
        ElectricalNetwork network = ((VoltageSourceBlockEntity) level.getBlockEntity(source)).getSource().getNetwork();
        // Waits at most 30 ticks for the hold to lift.
        for (int ticks = 0; RestorationCoordinator.paused(network) && ticks < 30; ticks++) server.tickServer();
        // Three more ticks let the readings settle, as in the first test.
        for (int i = 0; i < 3; i++) server.tickServer();
        for (int i = 0; i < rungs.size(); i++)
            assertEquals(before[i], ((ResistorBlockEntity) level.getBlockEntity(rungs.get(i))).getResistor().current(), 1e-6 * Math.abs(before[i]), "rung " + i);
        server.stopServer();
    }

    /** Held this tick: wires read 0, motors generate nothing, storage holds over the next tick. */
    private static void assertHeld(MinecraftServer server, ServerLevel level) {
        // Every check here is on the same tick, except the storage check, which runs one more.
        assertTrue(held(level));
        for (BlockPos pos : MOTORS) {
            // The hold is checked by position too, for each motor.
            assertTrue(RestorationCoordinator.pausedAt(level, pos));
            assertEquals(0, motor(level, pos).getGeneratedSpeed());
        }
        // The wire to the motor must read exactly 0 and report itself not converged while held.
        assertEquals(0, motorWire(level).current());
        assertFalse(motorWire(level).isConverged());
        // assertStorageMoves runs one tick, so the second held check shows the hold lasts past it.
        assertStorageMoves(server, level, false);
        assertTrue(held(level));
        // The electric motors push their stopped rotation (the constant-speed motor only generates nothing).
        for (BlockPos pos : List.of(CEE_MOTOR, MOTOR)) assertEquals(0, motor(level, pos).getTheoreticalSpeed());
    }

    /** Whether the battery's charge and the inverter's stored energy change over one tick. */
    private static void assertStorageMoves(MinecraftServer server, ServerLevel level, boolean moves) {
        // Reads the values, runs one tick and reads them again from the block entities fetched
        // anew. With plain inequality any change at all counts as moving.
        double charge = ((BatteryBlockEntity) level.getBlockEntity(BATTERY)).getCharge();
        double stored = ((FEInverterBlockEntity) level.getBlockEntity(INVERTER)).getStoredEnergy();
        server.tickServer();
        assertEquals(moves, charge != ((BatteryBlockEntity) level.getBlockEntity(BATTERY)).getCharge());
        assertEquals(moves, stored != ((FEInverterBlockEntity) level.getBlockEntity(INVERTER)).getStoredEnergy());
    }

    private static boolean held(ServerLevel level) {
        // The hold is decided on the source's network. The source stands in the spawn chunk, so it
        // is present whenever this is called.
        ElectricalNetwork network = ((VoltageSourceBlockEntity) level.getBlockEntity(SOURCE)).getSource().getNetwork();
        return RestorationCoordinator.paused(network);
    }

    /** The line of the wire from the source to the CEE motor, which stands in the spawn chunk. */
    private static AbstractElectricWire motorWire(ServerLevel level) {
        // Scans every entity for the wire whose second endpoint is terminal 0 of the CEE motor and
        // returns that wire's line. It throws if no wire matches, for instance while that wire has
        // not been read back yet.
        for (Entity entity : level.getAllEntities())
            if (entity instanceof WireEntity wire && new BlockWireEndpoint(CEE_MOTOR, 0).equals(wire.getEndpoint2()))
                return ((TransmissionLinePart) wire.getWire()).getLine();
        throw new AssertionError("No wire to the motor");
    }

    private static ResistorBlockEntity load(ServerLevel level) { return (ResistorBlockEntity) level.getBlockEntity(LOAD); }

    private static GeneratingKineticBlockEntity motor(ServerLevel level, BlockPos pos) {
        // The cast holds for the PG and CEE motors and for the constant-speed motor alike.
        return (GeneratingKineticBlockEntity) level.getBlockEntity(pos);
    }
}
