/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** CEE's item tags. */
public final class CEETags {
    /** Items that let an electrical panel show the device inside it. */
    public static final TagKey<Item> ELECTRICAL_PANEL_SEE_THROUGH =
            TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("electroenergetics", "electrical_panel_see_through"));

    private CEETags() {}
}
