/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;

/** Block states and block entities by position, and the game time. Positions without a block read as air. */
public abstract class Level {
    public static final BlockState AIR = new Block().defaultBlockState();
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected long gameTime;

    public BlockState getBlockState(BlockPos pos) { return states.getOrDefault(pos, AIR); }

    /** Places a state; a block entity type that is valid for it gets a fresh block entity, as the game does. */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        pos = pos.immutable();
        if (state == AIR) states.remove(pos); else states.put(pos, state);
        BlockEntity old = blockEntities.remove(pos);
        BlockEntityType<?> type = BlockEntityTypes.forBlock(state.getBlock());
        if (old != null && old.getType() == type) {
            blockEntities.put(pos, old);
        } else if (type != null) {
            BlockEntity entity = type.create(pos, state);
            entity.setLevel(this);
            blockEntities.put(pos, entity);
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean moved) { return setBlockAndUpdate(pos, AIR); }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public long getGameTime() { return gameTime; }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        BlockState state = getBlockState(pos);
        return capability.getCapability(this, pos, state, getBlockEntity(pos), context);
    }

    /** Capability lookups are not cached here, so there is nothing to drop. */
    public void invalidateCapabilities(BlockPos pos) {
    }
}
