/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.server.level;

import java.util.ArrayList;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.SavedWorld;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * A level of a server. Chunks load on demand (placing a block or an entity in one, or the server's spawn chunks)
 * and unload through {@link ServerChunkCache#unload}: what they hold is saved into the server's world and read
 * back into fresh block entities and entities when they load again, with the events of the game.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;

    /** An overworld of its own server, which is not started: for a test of one level. */
    public ServerLevel() { this(new MinecraftServer(), OVERWORLD); }

    private ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, server.savedWorld().dimension(dimension));
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, SavedWorld.Dimension save) {
        super(dimension, save, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.savedWorld().dataFolder(dimension), server.registryAccess());
    }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public HolderLookup.Provider registryAccess() { return server.registryAccess(); }

    public ServerTickRateManager tickRateManager() { return server.tickRateManager(); }

    /**
     * This is true exactly while the chunk is loaded here; in Minecraft entities load separately,
     * so a loaded chunk can still answer false.
     */
    public boolean areEntitiesLoaded(long chunk) { return chunks.containsKey(chunk); }

    /** The loaded entities. */
    public Iterable<Entity> getAllEntities() { return loadedEntities(); }

    /** One game tick, unless the game is frozen: the time advances, then entities and block entities tick. */
    public void tick() {
        // A frozen game ticks nothing here; Minecraft still ticks players while frozen.
        if (!tickRateManager().runsNormally()) return;
        gameTime++;
        for (Entity entity : loadedEntities()) if (!entity.isRemoved()) entity.tick();
        for (BlockEntity entity : loadedBlockEntities()) {
            if (!entity.isRemoved() && entity instanceof TickingBlockEntity ticking) ticking.tick();
        }
    }

    LevelChunk loadedChunk(int x, int z) { return chunks.get(ChunkPos.asLong(x, z)); }

    /**
     * Loads the chunk: its saved block entities come back, {@link ChunkEvent.Load} is posted (new if the chunk was
     * never generated), then its saved entities join the level.
     */
    @Override
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk != null) return chunk;
        chunk = new LevelChunk(this, new ChunkPos(x, z));
        chunks.put(key, chunk);
        boolean fresh = save.generated.add(key);
        for (SavedWorld.SavedBlockEntity saved : save.takeBlockEntities(key)) {
            BlockEntity entity = saved.type().create(saved.pos(), getBlockState(saved.pos()));
            entity.setLevel(this);
            entity.loadWithComponents(saved.tag(), registryAccess());
            setBlockEntity(entity);
        }
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(this, chunk, fresh));
        // Entities join right after the load event here; Minecraft reads them from separate entity
        // storage and adds them later, so there the event fires before they are in the level.
        for (SavedWorld.SavedEntity saved : save.takeEntities(key)) {
            Entity entity = saved.type().create(this);
            entity.load(saved.tag());
            addEntity(entity, true);
        }
        return chunk;
    }

    /** Posts {@link ChunkEvent.Unload} while the chunk's contents are in place, then saves and unloads them. */
    boolean unloadChunk(int x, int z) {
        LevelChunk chunk = loadedChunk(x, z);
        if (chunk == null) return false;
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(this, chunk));
        saveChunk(chunk);
        return true;
    }

    private void saveChunk(LevelChunk chunk) {
        long key = chunk.getPos().toLong();
        for (BlockEntity entity : blockEntitiesIn(chunk.getPos())) {
            save.keep(new SavedWorld.SavedBlockEntity(entity.getType(), entity.getBlockPos(), entity.saveWithoutMetadata(registryAccess())));
            entity.onChunkUnloaded();
            entity.setRemoved();
            forgetBlockEntity(entity);
        }
        for (Entity entity : loadedEntities()) {
            if (entity instanceof Player || !entity.chunkPosition().equals(chunk.getPos())) continue;
            save.keep(key, new SavedWorld.SavedEntity(entity.getType(), entity.saveWithoutId(new net.minecraft.nbt.CompoundTag())));
            entity.setRemoved(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        }
        chunks.remove(key);
    }

    /** At server stop: every chunk is saved and unloaded without events, the saved data written, the time kept. */
    public void saveAndClose() {
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) saveChunk(chunk);
        dataStorage.save();
        save.gameTime = gameTime;
    }
}
