/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics;

import java.util.function.Supplier;

import com.george_vi.electroenergetics.content.wire_spool.HangingWireSpoolItem;
import com.george_vi.electroenergetics.content.wire_spool.WireSpoolItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** CEE's items, registered on first use. */
public final class CEEItems {
    private static final WireSpoolItem COPPER_SPOOL = register("copper_wire_spool",
            new WireSpoolItem(new Item.Properties(), CEEWireTypes.COPPER));
    private static final HangingWireSpoolItem HANGING_SPOOL = register("hanging_copper_wire_spool",
            new HangingWireSpoolItem(new Item.Properties(), CEEWireTypes.COPPER));
    public static final Supplier<WireSpoolItem> COPPER_WIRE_SPOOL = () -> COPPER_SPOOL;
    public static final Supplier<HangingWireSpoolItem> HANGING_COPPER_WIRE_SPOOL = () -> HANGING_SPOOL;

    private CEEItems() {}

    private static <T extends Item> T register(String name, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("electroenergetics", name), item);
    }
}
