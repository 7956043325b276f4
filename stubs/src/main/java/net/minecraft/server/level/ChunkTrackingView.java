/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;

/** The chunks a player sees: those within the view distance of its chunk. */
public record ChunkTrackingView(ChunkPos center, int viewDistance) {
    public void forEach(Consumer<ChunkPos> action) {
        // This covers a full square; Minecraft's view is round and drops the corners.
        for (int x = center.x - viewDistance; x <= center.x + viewDistance; x++)
            for (int z = center.z - viewDistance; z <= center.z + viewDistance; z++) action.accept(new ChunkPos(x, z));
    }
}
