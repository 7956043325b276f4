/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk loaded into a level: a view of the level's blocks and block entities inside its column. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() { return level; }

    private boolean inside(BlockPos pos) { return pos.getX() >> 4 == getPos().x && pos.getZ() >> 4 == getPos().z; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // The game's chunk does not throw here: it masks the coordinates to its own column and
        // reads that position.
        if (!inside(pos)) throw new IllegalArgumentException(pos + " is outside chunk " + getPos());
        return level.getBlockState(pos);
    }

    /** The block entity at the position; none is made here, whatever the creation type. */
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creation) {
        return inside(pos) ? level.getBlockEntity(pos) : null;
    }

    public enum EntityCreationType { IMMEDIATE, QUEUED, CHECK }
}
