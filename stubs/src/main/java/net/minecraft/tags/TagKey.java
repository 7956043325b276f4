/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.tags;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The name of a tag of a registry's entries. The game fills tags from data packs; here whoever declares a tag's
 * entries adds them with {@link #add}.
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    /**
     * Tag contents sit in one static map shared across the whole JVM; Minecraft binds them to
     * registries instead.
     */
    private static final Map<TagKey<?>, Set<Object>> ENTRIES = new HashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    @SafeVarargs
    public final void add(T... values) {
        synchronized (ENTRIES) {
            Set<Object> entries = ENTRIES.computeIfAbsent(this, tag -> new HashSet<>());
            for (T value : values) entries.add(value);
        }
    }

    public boolean contains(T value) {
        synchronized (ENTRIES) {
            return ENTRIES.getOrDefault(this, Set.of()).contains(value);
        }
    }
}
