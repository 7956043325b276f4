/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics;

import java.util.function.Supplier;

import com.george_vi.electroenergetics.content.bundled_wire.BundledWireItem;
import com.george_vi.electroenergetics.content.clamp_meter.ClampMeterItem;
import com.george_vi.electroenergetics.content.linemans_stick.LinemansStickItem;
import com.george_vi.electroenergetics.content.wire_spool.HangingWireSpoolItem;
import com.george_vi.electroenergetics.content.wire_spool.WireSpoolItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** CEE's items, registered on first use. */
public final class CEEItems {
    public static final Entry<WireSpoolItem> COPPER_WIRE_SPOOL = register("copper_wire_spool",
            new WireSpoolItem(new Item.Properties(), CEEWireTypes.COPPER));
    public static final Entry<HangingWireSpoolItem> HANGING_COPPER_WIRE_SPOOL = register("hanging_copper_wire_spool",
            new HangingWireSpoolItem(new Item.Properties(), CEEWireTypes.COPPER));
    public static final Entry<Item> EMPTY_SPOOL = register("empty_spool", new Item(new Item.Properties()));
    public static final Entry<BundledWireItem> DUPLEX_WIRE_SPOOL = register("duplex_wire_spool",
            new BundledWireItem(new Item.Properties()));
    public static final Entry<Item> INSULATED_WIRE = register("insulated_wire", new Item(new Item.Properties()));

    public static final Entry<ClampMeterItem> CLAMP_METER = register("clamp_meter", new ClampMeterItem(new Item.Properties()));
    public static final Entry<LinemansStickItem> LINEMANS_STICK = register("linemans_stick",
            new LinemansStickItem(new Item.Properties()));

    private CEEItems() {}

    /** A registered item. */
    public record Entry<T extends Item>(T item) implements Supplier<T> {
        @Override public T get() { return item; }

        public ItemStack asStack() { return new ItemStack(item); }
    }

    private static <T extends Item> Entry<T> register(String name, T item) {
        return new Entry<>(Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("electroenergetics", name), item));
    }
}
