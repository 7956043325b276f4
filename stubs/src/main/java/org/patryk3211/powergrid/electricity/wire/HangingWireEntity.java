/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.wire;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A wire hung between two terminals, as a wire item makes it. */
public class HangingWireEntity extends WireEntity {
    public static final EntityType<HangingWireEntity> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
        ResourceLocation.fromNamespaceAndPath("powergrid", "hanging_wire"), new EntityType<>(HangingWireEntity::new));

    public HangingWireEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
