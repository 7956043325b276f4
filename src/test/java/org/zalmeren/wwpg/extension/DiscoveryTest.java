/*
 * Checks the three ways a device becomes known to the solver: a player places it, its chunk loads,
 * or its add-on reports a change. Blocks written with setBlockAndUpdate raise none of these, so
 * they stay NOT_READY until their chunk is unloaded and loaded again, or until
 * ElectricalDevices.changed is called for them. A device that has been found reads 0.1 A through
 * its resistor.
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

import org.junit.jupiter.api.Test;
import org.zalmeren.wwpg.api.*;
import org.zalmeren.wwpg.api.neoforge.ElectricalDevices;
import org.zalmeren.wwpg.api.neoforge.ElectricalMeasurements;

/** Job A4: a device is found when a player places it, when its chunk loads, and when its add-on reports a change. */
class DiscoveryTest {
    /** A self-contained device: a grounded 10 V source across a 100 ohm resistor. */
    static final Block HEATER = Play.claim("heater", new Play.Device("lampaddon:heaters", List.of(), context -> new CircuitDescription(List.of(),
            List.of(new InternalNode("p"), new InternalNode("n")), List.of(new Element("v", "p", "n", new ElectricalModel.VoltageSource(10)),
            new Element("r", "p", "n", new ElectricalModel.Resistor(100))), Set.of("n"))));

    @Test
    void devicesAreFoundByPlacementChunkLoadAndChange() {
        ModLoader.loadMods();
        MinecraftServer server = new MinecraftServer();
        server.startServer();
        ServerLevel level = server.overworld();
        BlockPos placed = new BlockPos(0, 64, 0), changed = new BlockPos(3, 64, 3);
        // The chunk scan must reach the lowest and the highest block of the chunk.
        BlockPos loaded = new BlockPos(20, -64, 3), top = new BlockPos(31, 319, 15);
        Play.place(level, placed, HEATER);
        // Blocks set without any event are not found by themselves.
        level.setBlockAndUpdate(loaded, HEATER.defaultBlockState());
        level.setBlockAndUpdate(top, HEATER.defaultBlockState());
        // changed lies in chunk (0, 0), which is not reloaded, so only the change report can find
        // it.
        level.setBlockAndUpdate(changed, HEATER.defaultBlockState());
        Play.tick(server, 3);
        assertEquals(MeasurementStatus.VALID, ElectricalMeasurements.read(level, placed).status());
        assertEquals(MeasurementStatus.NOT_READY, ElectricalMeasurements.read(level, loaded).status());
        assertEquals(MeasurementStatus.NOT_READY, ElectricalMeasurements.read(level, changed).status());

        // Unloading and then loading chunk (1, 0) again makes the chunk-load scan see both loaded
        // and top.
        assertTrue(level.getChunkSource().unload(1, 0));
        level.getChunk(1, 0);
        assertTrue(ElectricalDevices.changed(level, changed));
        Play.tick(server, 3);
        for (BlockPos found : List.of(loaded, top, changed))
            assertEquals(.1, ElectricalMeasurements.read(level, found).element("r").orElseThrow().meanCurrentAmps(), 1e-9, found.toShortString());
        server.stopServer();
    }
}
