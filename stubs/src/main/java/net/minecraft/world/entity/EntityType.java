/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A kind of entity: makes a fresh one in a level, as the level does when it reads saved entities back. */
public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;

    public EntityType(EntityFactory<T> factory) { this.factory = factory; }

    public T create(Level level) { return factory.create(this, level); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
