/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    /** The registries themselves, by their keys' locations. */
    public static final Registry<Registry<?>> REGISTRY = new Registry<>();
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();

    static {
        Registry.register(REGISTRY, Registries.BLOCK.location(), BLOCK);
        Registry.register(REGISTRY, Registries.ITEM.location(), ITEM);
        Registry.register(REGISTRY, Registries.BLOCK_ENTITY_TYPE.location(), BLOCK_ENTITY_TYPE);
        Registry.register(REGISTRY, Registries.ENTITY_TYPE.location(), ENTITY_TYPE);
    }

    private BuiltInRegistries() {}
}
