/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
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
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final PlayerList playerList = new PlayerList();
    private long nextTickTime;
    private boolean stopped;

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
        stopped = false;
        // Only the overworld and the nether are loaded here; Minecraft also loads the End.
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER)) {
            ServerLevel level = new ServerLevel(this, dimension, world.dimension(dimension));
            levels.put(dimension, level);
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        ServerLevel overworld = overworld();
        // The radius is fixed at 1, so the chunks from -1 to 1 on each axis (3 by 3) load;
        // Minecraft takes the radius from the spawnChunkRadius game rule.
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
        nextTickTime = System.nanoTime();
        waitUntilNextTick();
    }

    /** Queues a task for the server thread, as the game queues chunk loads. */
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs one queued task: false when none was queued. */
    public boolean pollTask() {
        Runnable task;
        synchronized (tasks) {
            task = tasks.poll();
        }
        if (task == null) return false;
        task.run();
        return true;
    }

    /**
     * Whether time is left before the next tick is due. The host plays ticks back to back, so the next is due as
     * soon as one ends and there is none: queued tasks wait for a later tick's spare time.
     */
    public boolean haveTime() { return System.nanoTime() < nextTickTime; }

    /** After a tick: runs queued tasks while there is time. */
    public void waitUntilNextTick() {
        while (haveTime() && pollTask()) {
        }
    }

    /** Announces the stop while the levels are loaded, saves each level into the world, then unloads them. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerLevel level : levels.values()) level.saveAndClose();
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        levels.clear();
        stopped = true;
    }

    /** True once stopped, until started again. */
    public boolean isStopped() { return stopped; }

    public PlayerList getPlayerList() { return playerList; }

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
