/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.collections;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.patryk3211.powergrid.electricity.wire.HangingWireEntity;
import org.patryk3211.powergrid.electricity.wire.WireEntity;

/** PG's entity types: wires hung between terminals, and wires laid along blocks. */
public final class ModdedEntities {
    private static final EntityType<WireEntity> BLOCK_WIRE_TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
        ResourceLocation.fromNamespaceAndPath("powergrid", "block_wire"), new EntityType<>(WireEntity::new));

    /** Read here, so that loading this class registers it. */
    private static final EntityType<HangingWireEntity> HANGING_WIRE_TYPE = HangingWireEntity.TYPE;

    public static final Supplier<EntityType<HangingWireEntity>> HANGING_WIRE = () -> HANGING_WIRE_TYPE;
    public static final Supplier<EntityType<WireEntity>> BLOCK_WIRE = () -> BLOCK_WIRE_TYPE;

    private ModdedEntities() {}
}
