/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** A kind of entity: makes a fresh one in a level, as the level does when it reads saved entities back. */
public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;

    public EntityType(EntityFactory<T> factory) { this.factory = factory; }

    public T create(Level level) { return factory.create(this, level); }

    /** A new entity of the type registered under the tag's {@code id}, loaded from the tag; empty if none is. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(id);
        if (type == null) return Optional.empty();
        // Minecraft's create(Level) gives null for a type disabled by the level's features; here
        // the factory always runs.
        Entity entity = type.create(level);
        entity.load(tag);
        return Optional.of(entity);
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
