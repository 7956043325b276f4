/*
 * On server stop, force-loads a 3×3 square of chunks around a fixed overworld position and a fixed
 * Nether position, then marks the forced-chunks saved data dirty so the tickets are saved with the
 * world.
 */
package org.zalmeren.wwpg.gametest;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.zalmeren.wwpg.WorldWidePowerGrid;

/**
 * Force-loads the chunks around the stationary yard's source and load so they stay simulated
 * after GameTest cleanup.
 */
public final class StationaryYardChunkTickets {
    private StationaryYardChunkTickets() {}

    public static void preserveForExport(ServerStoppingEvent event) {
        force(event.getServer().overworld(), new BlockPos(266, 65, 224));
        force(event.getServer().getLevel(Level.NETHER), new BlockPos(34, 65, 28));
        WorldWidePowerGrid.LOGGER.info("STATIONARY_YARD_NATIVE_TICKETS_SAVED: Overworld source and Nether load; native forced chunks restored after GameTest cleanup");
    }

    private static void force(ServerLevel level, BlockPos pos) {
        // A missing dimension stops the export with an exception instead of quietly forcing
        // nothing.
        if (level == null) throw new IllegalStateException("Stationary yard is missing a native dimension");
        // Shifting right by 4 gives the chunk coordinate: x 266 is chunk 16 and z 224 is chunk 14,
        // so chunks 15–17 by 13–15 are forced.
        for (var x = (pos.getX() >> 4) - 1; x <= (pos.getX() >> 4) + 1; x++)
            for (var z = (pos.getZ() >> 4) - 1; z <= (pos.getZ() >> 4) + 1; z++) level.setChunkForced(x, z, true);
        // Fetches or creates the forced-chunks data under "chunks" and marks it dirty so it is
        // written out on save.
        level.getDataStorage().computeIfAbsent(ForcedChunksSavedData.factory(), "chunks").setDirty();
    }
}
