/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The data of one placed block. The level saves it with its chunk ({@link #saveWithoutMetadata}) when the chunk
 * unloads or the server stops, and a fresh one reads that back ({@link #loadWithComponents}) when it loads again.
 */
public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    protected boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { this.blockState = state; }
    public Level getLevel() { return level; }
    public boolean hasLevel() { return level != null; }
    public void setLevel(Level level) { this.level = level; }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Only the keys from saveAdditional go in; the game's method also writes the block
        // entity's data components, and loadWithComponents below likewise reads none back.
        saveAdditional(tag, registries);
        return tag;
    }

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    /** Marks the data changed, so that it is saved; this level saves every block entity anyway. */
    public void setChanged() {
    }

    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }
    public void clearRemoved() { remove = false; }

    /** Once in a level: placed, or loaded back with its chunk. */
    public void onLoad() {
    }

    /** Its chunk unloads (it is saved, not destroyed); {@link #setRemoved} follows. */
    public void onChunkUnloaded() {
    }
}
