/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create;

import com.simibubi.create.content.schematics.SchematicItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Create's items. */
public final class AllItems {
    /**
     * Create holds a registry entry object here, not the item itself.
     */
    public static final SchematicItem SCHEMATIC = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("create", "schematic"), new SchematicItem(new Item.Properties()));

    private AllItems() {}
}
