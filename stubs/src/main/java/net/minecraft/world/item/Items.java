/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Here AIR is bound to no block.
 */
public final class Items {
    /** The item of an empty stack. */
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("air"), new Item(new Item.Properties()));

    private Items() {}
}
