/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.client.multiplayer;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.SavedWorld;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/** A client's copy of a level: {@code isClientSide}; its chunks appear without events and nothing is saved. */
public class ClientLevel extends Level {
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {};

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, new SavedWorld.Dimension(), true); }

    @Override
    public HolderLookup.Provider registryAccess() { return registries; }

    @Override
    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(this, new ChunkPos(x, z))); }
}
