/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A chunk loaded into a level. */
public class LevelChunk extends ChunkAccess {
    public LevelChunk(ChunkPos pos) { super(pos); }
}
