/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A server with two levels, the overworld (with its spawn chunks) and the nether (no chunk loaded until used), on a
 * world it keeps: {@link #stopServer} saves the world and
 * {@link #startServer} loads it again, so the same server object plays a restart.
 */
public class MinecraftServer {
    /** Spawn chunks: this many around chunk [0, 0] in each direction, loaded while the server runs. */
    public static final int SPAWN_CHUNK_RADIUS = 1;
    private final SavedWorld world;
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {};
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private Thread serverThread = Thread.currentThread();
    private Commands commands = new Commands();
    private int tickCount;

    /** A server on a new world in a fresh temporary folder. */
    public MinecraftServer() { this(temporaryFolder()); }

    /** A server on the world in the folder (an empty folder is a new world). */
    public MinecraftServer(Path worldFolder) { this.world = new SavedWorld(worldFolder); }

    private static Path temporaryFolder() {
        try {
            return Files.createTempDirectory("world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Loads the levels, then the overworld's spawn chunks, each with its event on the game bus, then has the commands
     * registered ({@link RegisterCommandsEvent}); the tick count starts at 0.
     */
    public void startServer() {
        if (!levels.isEmpty()) throw new IllegalStateException("The server is already running");
        serverThread = Thread.currentThread();
        tickCount = 0;
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER)) {
            ServerLevel level = new ServerLevel(this, dimension, world.dimension(dimension));
            levels.put(dimension, level);
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        ServerLevel overworld = overworld();
        for (int x = -SPAWN_CHUNK_RADIUS; x <= SPAWN_CHUNK_RADIUS; x++) {
            for (int z = -SPAWN_CHUNK_RADIUS; z <= SPAWN_CHUNK_RADIUS; z++) overworld.getChunk(x, z);
        }
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    /** One server tick: the tick rate manager decides whether levels run, and they tick between Pre and Post. */
    public void tickServer() {
        tickCount++;
        tickRateManager.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : List.copyOf(levels.values())) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Announces the stop while the levels are loaded, saves each level into the world, then unloads them. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerLevel level : levels.values()) level.saveAndClose();
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        levels.clear();
    }

    /** Whether the caller runs on the thread that started the server. */
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Server ticks since the start; during a tick's events, the number of that tick. */
    public int getTickCount() { return tickCount; }

    public ServerTickRateManager tickRateManager() { return tickRateManager; }

    public Commands getCommands() { return commands; }

    /** The server console's source, in the overworld. */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, overworld()); }

    public HolderLookup.Provider registryAccess() { return registries; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }

    /** The world this server plays, kept across its restarts. */
    public SavedWorld savedWorld() { return world; }
}
