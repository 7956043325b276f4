/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

/** A loaded chunk as the chunk map holds it. */
public class ChunkHolder {
    private final LevelChunk chunk;

    ChunkHolder(LevelChunk chunk) { this.chunk = chunk; }

    /** The chunk once it is fully loaded (always, here). */
    public LevelChunk getChunkToSend() { return chunk; }
}
