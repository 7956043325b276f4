/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** A server with one level, the overworld, a fresh world whose spawn chunks load when the server starts. */
public class MinecraftServer {
    /** Spawn chunks: this many around chunk [0, 0] in each direction. */
    public static final int SPAWN_CHUNK_RADIUS = 1;
    private final List<ServerLevel> levels = new ArrayList<>();
    private int tickCount;

    /** Loads the overworld and its spawn chunks, each with its event on the game bus. */
    public void startServer() {
        if (!levels.isEmpty()) throw new IllegalStateException("The server is already running");
        ServerLevel overworld = new ServerLevel();
        levels.add(overworld);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
        for (int x = -SPAWN_CHUNK_RADIUS; x <= SPAWN_CHUNK_RADIUS; x++) {
            for (int z = -SPAWN_CHUNK_RADIUS; z <= SPAWN_CHUNK_RADIUS; z++) {
                NeoForge.EVENT_BUS.post(new ChunkEvent.Load(overworld, new LevelChunk(new ChunkPos(x, z)), true));
            }
        }
    }

    /** One server tick: every level ticks between the tick's Pre and Post events. */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Announces the stop while the levels are loaded, then unloads them. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerLevel level : levels) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        levels.clear();
    }

    /** Server ticks so far; during a tick's events, the number of that tick. */
    public int getTickCount() { return tickCount; }

    public ServerLevel overworld() { return levels.getFirst(); }
}
