/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** A two-way map between ids and values; values are matched by identity, as the game does. */
public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new HashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    /**
     * Registration never freezes here, while the game's built-in registries reject new entries
     * once frozen after startup.
     */
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        synchronized (registry) {
            if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
            registry.byId.put(id, value);
            registry.byValue.put(value, id);
        }
        return value;
    }

    public synchronized ResourceLocation getKey(T value) { return byValue.get(value); }
    public synchronized T get(ResourceLocation id) { return byId.get(id); }
    public synchronized java.util.Set<ResourceLocation> keySet() { return java.util.Set.copyOf(byId.keySet()); }
    public synchronized boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
}
