/*
 * Holds one WorldBridge per server level in a static identity map; callers fill it through get and
 * empty it through unload or clear.
 */
package org.zalmeren.wwpg.bridge;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/** One WorldBridge per server level, created on first use. */
public final class Bridges {
    /**
     * Keys are compared by level instance identity, so unload must remove the entry.
     */
    private static final Map<ServerLevel, WorldBridge> WORLDS = new IdentityHashMap<>();

    private Bridges() {
    }

    /**
     * Creating a bridge builds no topology; that happens only when the schedule prepares a frame.
     */
    public static WorldBridge get(ServerLevel level) {
        // The first call for a level builds its bridge with WorldBridge's constructor; later calls
        // return that same instance.
        return WORLDS.computeIfAbsent(level, WorldBridge::new);
    }

    /**
     * The bridge's own nodes and branches go with the level's networks, so nothing is detached.
     */
    public static void unload(ServerLevel level) {
        WORLDS.remove(level);
    }

    public static void clear() {
        // Called when the server stops.
        WORLDS.clear();
    }
}
