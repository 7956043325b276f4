/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/** One chunk of a level. */
public abstract class ChunkAccess {
    private final ChunkPos pos;

    protected ChunkAccess(ChunkPos pos) { this.pos = pos; }

    public ChunkPos getPos() { return pos; }

    /** The lowest block y of the world, and one past the highest. */
    public int getMinBuildHeight() { return -64; }
    /**
     * Both fixed to the overworld's heights; in the game they come from the dimension.
     */
    public int getMaxBuildHeight() { return 320; }

    public abstract BlockState getBlockState(BlockPos pos);
}
