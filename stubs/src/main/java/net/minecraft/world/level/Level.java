/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.SavedWorld;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Block states by position (kept in the saved world, so they outlast chunk unloads and restarts), the block
 * entities and entities of the loaded chunks, and the game time. Positions without a block read as air.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("the_nether"));
    /** Whether this is a client's copy of a level. */
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    protected final SavedWorld.Dimension save;
    protected final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, SavedWorld.Dimension save, boolean clientSide) {
        this.isClientSide = clientSide;
        this.dimension = dimension;
        this.save = save;
        this.gameTime = save.gameTime;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    public abstract HolderLookup.Provider registryAccess();

    @Override
    public long getGameTime() { return gameTime; }

    // Chunks

    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }

    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The chunk, loaded first if it is not. */
    public abstract LevelChunk getChunk(int x, int z);

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    // Blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // No height check here, so any y gives the saved state or air; the game gives void air
        // above and below the build height.
        Map<BlockPos, BlockState> blocks = save.blocks.get(ChunkPos.asLong(pos));
        BlockState state = blocks == null ? null : blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /**
     * Loads the chunk, places the state and tells the old state it was removed ({@code onRemove}, which drops its
     * block entity if the block changes), then gives the new state a block entity if its block has a type and
     * tells it it was placed. False if the position held that state already.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        getChunkAt(pos);
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        Map<BlockPos, BlockState> blocks = save.blocksIn(ChunkPos.asLong(pos));
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        // Only the piston flag is read; the game also uses flags 1 and 2 to update neighbours and
        // send the change to clients, which never happens here.
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        // The game calls onRemove, and onPlace further down, on the server side only; this stub
        // calls them on a client level too.
        old.onRemove(this, pos, state, moved);
        if (state.hasBlockEntity()) {
            BlockEntity entity = blockEntities.get(pos);
            if (entity != null && entity.getType().isValid(state)) {
                entity.setBlockState(state);
            } else {
                BlockEntityType<?> type = BlockEntityTypes.forBlock(state.getBlock());
                setBlockEntity(type.create(pos, state));
            }
        }
        state.onPlace(this, pos, old, moved);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    public boolean removeBlock(BlockPos pos, boolean moved) {
        // Always air; the game sets the position's fluid back in its place, so a waterlogged block
        // leaves water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (moved ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    // Block entities

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Puts the block entity in its position, in place of the one there, and tells it it is loaded. */
    public void setBlockEntity(BlockEntity entity) {
        BlockEntity old = blockEntities.put(entity.getBlockPos(), entity);
        if (old != null && old != entity) old.setRemoved();
        entity.setLevel(this);
        entity.clearRemoved();
        entity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        if (entity != null) entity.setRemoved();
    }

    /** The loaded block entities of one chunk. */
    public List<BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        List<BlockEntity> found = new ArrayList<>();
        for (BlockEntity entity : blockEntities.values()) {
            if (entity.getBlockPos().getX() >> 4 == chunk.x && entity.getBlockPos().getZ() >> 4 == chunk.z) found.add(entity);
        }
        return found;
    }

    protected List<BlockEntity> loadedBlockEntities() { return List.copyOf(blockEntities.values()); }

    protected void forgetBlockEntity(BlockEntity entity) { blockEntities.remove(entity.getBlockPos(), entity); }

    // Entities

    /** Adds a new entity (loading its chunk), unless a listener of {@link EntityJoinLevelEvent} cancels it. */
    public boolean addFreshEntity(Entity entity) { return addEntity(entity, false); }

    protected boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (!loadedFromDisk) getChunkAt(entity.blockPosition());
        if (entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) return false;
        entities.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** The entity left this level (removed, or unloaded with its chunk). */
    public void entityRemoved(Entity entity) { entities.remove(entity.getUUID(), entity); }

    public Entity getEntity(UUID id) { return entities.get(id); }

    protected List<Entity> loadedEntities() { return List.copyOf(entities.values()); }

    /** The loaded entities of the class whose position is in the box. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        // The game matches entities whose bounding box meets the box, not just their position, so
        // an entity whose position lies just outside but whose body overlaps is missed here.
        return entities.values().stream().filter(type::isInstance).filter(e -> box.contains(e.position())).map(type::cast).toList();
    }

    // Capabilities

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return getCapability(capability, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    /** Capability lookups are not cached here, so there is nothing to drop. */
    public void invalidateCapabilities(BlockPos pos) {
    }
}
