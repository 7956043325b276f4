/*
 * Places two parallel live wires, one from each pole of a creative battery, and a player standing
 * between them. It checks the hazard and shock current the player gets. It then checks that a
 * simulation frame rejected by a failing load gives a hazard of 0 rather than the last good one.
 * Last, it checks that a hazard recorded on a wire connection is reused only within a short tick
 * window. The failing load is a block registered in this file, and the static faulty flag, which
 * the test switches between ticks, makes its device throw.
 */
package org.zalmeren.wwpg.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.CEEWireTypes;
import com.george_vi.electroenergetics.devices.device.SimulatedDevice;
import com.george_vi.electroenergetics.devices.device.TwoTerminalDevice;
import com.george_vi.electroenergetics.foundation.device.DeviceGeometry;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import com.george_vi.electroenergetics.simulation.infrastructure.WireElectrocutionModule;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.zalmeren.wwpg.bridge.Bridges;
import org.zalmeren.wwpg.bridge.ContactHazardHistory;

/**
 * Job T4: an entity touching live wires gets its hazard from available results only; the last hazard is kept
 * for up to 4 ticks while a contact initializes, and is 0 otherwise.
 */
class ElectrocutionJobTest {
    /**
     * Read by the load device on every step; it is static because the anonymous device has no
     * other link to the test.
     */
    private static boolean faulty;
    /** A 1 kohm load whose state update fails on demand, so its network's frame is rejected. */
    private static final Block FAULTY = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("lampaddon", "faulty"),
        new ElectricalDeviceBlock<SimulatedDevice>() {
            @Override
            public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) { return DeviceGeometry.TWO_NODES; }

            @Override
            public SimulatedDevice createDevice(BlockPos pos, BlockState state) {
                // Resistance is set to 1000 on every tick, so the load's value never drifts
                // between steps.
                return new TwoTerminalDevice(pos, new MicroTickingElectricalProperties() {
                    @Override
                    public void tick(double[] voltages, int step, int total, int node1, int node2) { resistance = 1000; }

                    @Override
                    public void afterTick(double[] voltages, int node1, int node2, int step, int total) {
                        // Throwing after the step is what makes the frame fail while the flag is
                        // set.
                        if (faulty) throw new IllegalStateException("faulty load");
                    }
                });
            }
        });

    @Test
    void touchingLiveWiresGivesTheHazardOfAvailableResultsOnly() {
        ModLoader.loadMods();
        MinecraftServer server = new MinecraftServer();
        server.startServer();
        ServerLevel level = server.overworld();
        InfrastructureSavedData infrastructure = InfrastructureSavedData.load(level);
        BlockPos battery = new BlockPos(0, 64, 0), load = new BlockPos(0, 64, 3), pole = new BlockPos(10, 64, 0);
        level.setBlockAndUpdate(battery, CEEBlocks.CREATIVE_BATTERY.get().defaultBlockState());
        level.setBlockAndUpdate(load, FAULTY.defaultBlockState());
        // Two parallel wires, one from each pole of the battery, half a block apart along x at y = 65.
        InWorldNode end0 = new InWorldNode(0, pole), end1 = new InWorldNode(1, pole);
        // The two wire ends lie 0.5 apart in x, at y 65 and z 0.5, which is also the walker's
        // height and depth.
        infrastructure.addNode(end0, new Vec3(10.25, 65, 0.5));
        infrastructure.addNode(end1, new Vec3(10.75, 65, 0.5));
        infrastructure.connect(new InWorldNode(0, battery), end0, CEEWireTypes.COPPER.get());
        infrastructure.connect(new InWorldNode(1, battery), end1, CEEWireTypes.COPPER.get());
        // The load sits across both poles, so it draws current and its afterTick runs in every
        // frame.
        infrastructure.connect(new InWorldNode(0, battery), new InWorldNode(0, load), CEEWireTypes.COPPER.get());
        infrastructure.connect(new InWorldNode(1, battery), new InWorldNode(1, load), CEEWireTypes.COPPER.get());
        Player walker = new Player(level);
        // At x 5.5 the walker is between the battery at x 0 and the wire ends near x 10.
        walker.setPos(5.5, 65, 0.5);
        level.addFreshEntity(walker);
        WireElectrocutionModule electrocution = infrastructure.electrocution;
        // After three ticks the hazard reads 24 within 0.1.
        for (int i = 0; i < 3; i++) server.tickServer();
        assertEquals(24, electrocution.getHazard(walker), 0.1);
        // The shock current is the hazard divided by the body resistance: 24 / BODY_RESISTANCE.
        assertEquals(24 / WireElectrocutionModule.BODY_RESISTANCE, electrocution.getShockCurrent(walker), 0.001);

        // A rejected frame is a real failure, not an initializing contact: the hazard is 0, not the last one.
        faulty = true;
        // Two ticks pass with the flag set, so at least one failed frame happens before the hazard
        // is read.
        server.tickServer();
        server.tickServer();
        assertEquals(0, electrocution.getHazard(walker));
        // initializingContact is false, so the 0 comes from the failure, not from the rule that
        // keeps the last hazard.
        assertFalse(Bridges.get(level).initializingContact(infrastructure.ticker.lastResults, end0));
        faulty = false;
        // With the flag cleared, two ticks bring the hazard back to 24.
        server.tickServer();
        server.tickServer();
        assertEquals(24, electrocution.getHazard(walker), 0.1);

        // A hazard is kept for ticks 0 to 4 after it was recorded; a non-finite or cleared one is never reused.
        ContactHazardHistory history = (ContactHazardHistory) infrastructure.wireSimulationState
            .get(new InWorldNodeConnection(new InWorldNode(0, battery), end0));
        // Recorded as 30 at tick 100: it reads 30 at 104 and NaN at 105 and at 99, so the window
        // is ticks 100 to 104.
        history.wwpg$recordHazard(30, 100);
        assertEquals(30, history.wwpg$initializingHazard(104));
        assertTrue(Double.isNaN(history.wwpg$initializingHazard(105)));
        assertTrue(Double.isNaN(history.wwpg$initializingHazard(99)));
        // Clearing removes it even at the tick it was recorded.
        history.wwpg$clearHazard();
        assertTrue(Double.isNaN(history.wwpg$initializingHazard(100)));
        // An infinite hazard recorded at tick 100 reads as NaN even at tick 100.
        history.wwpg$recordHazard(Double.POSITIVE_INFINITY, 100);
        assertTrue(Double.isNaN(history.wwpg$initializingHazard(100)));
        server.stopServer();
    }
}
