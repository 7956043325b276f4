/* Stand-in for NeoForge FML's loader and the game's start, which cannot be had here: runs the mods on a server. */
package net.neoforged.fml.loading;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.mixin.HostAgent;

/**
 * {@code java -javaagent:wwpg-stubs-1.0.0.jar -cp <class path> net.neoforged.fml.loading.Host <ticks>}: loads the
 * mods on the class path, starts a server (overworld and nether), runs the given number of server ticks and stops.
 */
public final class Host {
    private Host() {}

    public static void main(String[] args) {
        if (args.length != 1 || !args[0].matches("\\d+")) {
            System.err.println("Usage: java -javaagent:<stubs jar> -cp <class path> " + Host.class.getName() + " <ticks>");
            System.exit(2);
        }
        if (!HostAgent.isStarted()) throw new IllegalStateException("No mixins apply: start the JVM with -javaagent:<stubs jar>");
        int ticks = Integer.parseInt(args[0]);

        for (ModContainer mod : ModLoader.loadMods()) System.out.println("Loaded mod " + mod.getModId());
        MinecraftServer server = new MinecraftServer();
        server.startServer();
        int side = 2 * MinecraftServer.SPAWN_CHUNK_RADIUS + 1;
        System.out.println("Server started: overworld loaded with its " + side + "x" + side + " spawn chunks");
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            System.out.println("Tick " + server.getTickCount() + ": overworld game time " + server.overworld().getGameTime());
        }
        server.stopServer();
        System.out.println("Server stopped after " + server.getTickCount() + " ticks");
    }
}
