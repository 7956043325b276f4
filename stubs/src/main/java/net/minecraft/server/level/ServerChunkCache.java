/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** A server level's loaded chunks; every loaded chunk ticks. */
public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap chunkMap;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    /** The chunk if it is loaded, without loading it. */
    public LevelChunk getChunkNow(int x, int z) { return level.loadedChunk(x, z); }

    /** The chunk; loaded first if {@code load}, else null when it is not loaded. */
    public LevelChunk getChunk(int x, int z, boolean load) { return load ? level.getChunk(x, z) : getChunkNow(x, z); }

    public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }

    public boolean isPositionTicking(long chunk) {
        ChunkPos pos = new ChunkPos(chunk);
        return hasChunk(pos.x, pos.z);
    }

    /** Unloads the chunk as the game does once no player or ticket keeps it: false if it was not loaded. */
    public boolean unload(int x, int z) { return level.unloadChunk(x, z); }
}
