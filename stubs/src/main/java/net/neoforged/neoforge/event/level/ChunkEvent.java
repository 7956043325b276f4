/* Stand-in for NeoForge, which cannot be had here: only what WWPG calls, written from its callers. */
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

/** Posted on the game bus when a chunk of a level loads or unloads. */
public abstract class ChunkEvent extends Event {
    /**
     * This stub keeps its own level because ChunkEvent extends Event directly here; in NeoForge,
     * ChunkEvent is a LevelEvent.
     */
    private final Level level;
    private final ChunkAccess chunk;

    protected ChunkEvent(Level level, ChunkAccess chunk) {
        this.level = level;
        this.chunk = chunk;
    }

    public Level getLevel() { return level; }
    public ChunkAccess getChunk() { return chunk; }

    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(Level level, ChunkAccess chunk, boolean newChunk) {
            super(level, chunk);
            this.newChunk = newChunk;
        }

        /** True for a chunk generated just now, false for one read from the saved level. */
        public boolean isNewChunk() { return newChunk; }
    }

    /** Posted before the chunk's contents are saved and unloaded, while they can still be read. */
    public static class Unload extends ChunkEvent {
        public Unload(Level level, ChunkAccess chunk) { super(level, chunk); }
    }
}
