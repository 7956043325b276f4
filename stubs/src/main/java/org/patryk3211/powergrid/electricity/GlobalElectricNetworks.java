/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/** The networks of every world, one {@link WorldNetworks} per level. */
public final class GlobalElectricNetworks {
    private static final Map<LevelAccessor, WorldNetworks> WORLDS = new WeakHashMap<>();

    private GlobalElectricNetworks() {}

    /** The level's networks, made on first use; null for something that is not a level. */
    public static synchronized WorldNetworks getWorldNetworks(LevelAccessor level) {
        if (!(level instanceof Level world)) return null;
        return WORLDS.computeIfAbsent(level, ignored -> new WorldNetworks(world));
    }

    /** Forgets a level's networks (it unloaded). */
    public static synchronized void unload(LevelAccessor level) {
        WORLDS.remove(level);
    }
}
