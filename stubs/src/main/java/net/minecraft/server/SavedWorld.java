/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The world the server keeps so that it outlasts a restart: its folder, where each level's saved data is written as
 * tag files, and per dimension, in memory, the block states, what unloaded chunks hold (block entities and
 * entities as their saved tags) and the game time.
 */
public final class SavedWorld {
    private final Path folder;
    private final Map<ResourceKey<Level>, Dimension> dimensions = new HashMap<>();

    public SavedWorld(Path folder) { this.folder = folder; }

    public Path folder() { return folder; }

    /** Where a dimension's saved data files go. */
    public Path dataFolder(ResourceKey<Level> key) {
        return folder.resolve("dimensions").resolve(key.location().getNamespace()).resolve(key.location().getPath()).resolve("data");
    }

    public synchronized Dimension dimension(ResourceKey<Level> key) { return dimensions.computeIfAbsent(key, k -> new Dimension()); }

    public record SavedBlockEntity(BlockEntityType<?> type, BlockPos pos, CompoundTag tag) {}

    public record SavedEntity(EntityType<?> type, CompoundTag tag) {}

    public static final class Dimension {
        /** Block states that are not air, by chunk; a loaded level reads and writes these directly. */
        public final Map<Long, Map<BlockPos, BlockState>> blocks = new HashMap<>();
        /** Chunks generated so far; loading one of these again is not a new chunk. */
        public final Set<Long> generated = new HashSet<>();
        public final Map<Long, List<SavedBlockEntity>> blockEntities = new HashMap<>();
        public final Map<Long, List<SavedEntity>> entities = new HashMap<>();
        public long gameTime;

        public Map<BlockPos, BlockState> blocksIn(long chunk) { return blocks.computeIfAbsent(chunk, c -> new HashMap<>()); }

        public List<SavedBlockEntity> takeBlockEntities(long chunk) { List<SavedBlockEntity> saved = blockEntities.remove(chunk); return saved == null ? List.of() : saved; }

        public List<SavedEntity> takeEntities(long chunk) { List<SavedEntity> saved = entities.remove(chunk); return saved == null ? List.of() : saved; }

        public void keep(SavedBlockEntity saved) { blockEntities.computeIfAbsent(ChunkPos.asLong(saved.pos()), c -> new ArrayList<>()).add(saved); }

        public void keep(long chunk, SavedEntity saved) { entities.computeIfAbsent(chunk, c -> new ArrayList<>()).add(saved); }
    }
}
