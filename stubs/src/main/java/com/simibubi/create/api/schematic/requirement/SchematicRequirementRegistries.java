/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.api.schematic.requirement;

import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.schematics.requirement.ItemRequirement;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** What the schematicannon needs to place a kind of entity, as other mods register it. */
public final class SchematicRequirementRegistries {
    public static final SimpleRegistry<EntityType<?>, EntityRequirement> ENTITIES = SimpleRegistry.create();

    private SchematicRequirementRegistries() {}

    @FunctionalInterface
    public interface EntityRequirement {
        ItemRequirement getRequiredItems(Entity entity);
    }
}
