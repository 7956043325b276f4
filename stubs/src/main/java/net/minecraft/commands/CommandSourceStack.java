/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Who runs a command and where; keeps the lines the command sent back. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final List<Component> messages = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level) {
        this.server = server;
        this.level = level;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }

    /**
     * The broadcastToAdmins flag is ignored here; in the game, true also relays the line to other
     * operators and the server log.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { messages.add(message.get()); }
    public void sendFailure(Component message) { messages.add(message); }

    /** The lines sent to this source so far, oldest first. */
    public List<Component> getMessages() { return List.copyOf(messages); }
}
