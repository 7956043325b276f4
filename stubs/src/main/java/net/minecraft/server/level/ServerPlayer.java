/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

/** A player on the server; it sees the chunks within {@link #VIEW_DISTANCE} of its own. */
public class ServerPlayer extends Player {
    /**
     * Fixed here; Minecraft takes view distance from server settings.
     */
    public static final int VIEW_DISTANCE = 2;

    public ServerPlayer(ServerLevel level) { super(level); }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public ChunkTrackingView getChunkTrackingView() { return new ChunkTrackingView(chunkPosition(), VIEW_DISTANCE); }
}
