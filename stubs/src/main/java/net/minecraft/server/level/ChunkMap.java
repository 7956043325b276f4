/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** A server level's chunks by position. */
public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    /** The holder of a loaded chunk, null when it is not loaded. */
    public ChunkHolder getVisibleChunkIfPresent(long chunk) {
        ChunkPos pos = new ChunkPos(chunk);
        LevelChunk loaded = level.loadedChunk(pos.x, pos.z);
        // A new holder is made on each call, where Minecraft keeps one holder per chunk.
        return loaded == null ? null : new ChunkHolder(loaded);
    }
}
