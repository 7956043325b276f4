/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.collections;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

import org.patryk3211.powergrid.electricity.wire.WireItem;
import org.patryk3211.powergrid.equipment.multimeter.MultimeterItem;

/** PG's items, registered when this class loads. */
public final class ModdedItems {
    /** Copper wire: 0.01 ohm per block, spans up to 32 blocks. */
    public static final WireItem WIRE = item("wire", new WireItem(new Item.Properties(), .01, 32));
    /** The probe. */
    public static final MultimeterItem MULTIMETER = item("multimeter", new MultimeterItem(new Item.Properties()));
    public static final BlockItem VOLTAGE_SOURCE = item("voltage_source", new BlockItem(ModdedBlocks.VOLTAGE_SOURCE, new Item.Properties()));
    public static final BlockItem RESISTOR = item("resistor", new BlockItem(ModdedBlocks.RESISTOR, new Item.Properties()));
    public static final BlockItem DEVICE_CONNECTOR = item("device_connector",
        new BlockItem(ModdedBlocks.DEVICE_CONNECTOR, new Item.Properties()));

    public static final BlockItem BATTERY = item("battery", new BlockItem(ModdedBlocks.BATTERY, new Item.Properties()));
    public static final BlockItem FE_INVERTER = item("fe_inverter", new BlockItem(ModdedBlocks.FE_INVERTER, new Item.Properties()));
    public static final BlockItem ELECTRIC_MOTOR = item("electric_motor", new BlockItem(ModdedBlocks.ELECTRIC_MOTOR, new Item.Properties()));
    public static final BlockItem CONSTANT_SPEED_MOTOR = item("constant_speed_motor",
        new BlockItem(ModdedBlocks.CONSTANT_SPEED_MOTOR, new Item.Properties()));

    private ModdedItems() {}

    private static <T extends Item> T item(String name, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("powergrid", name), item);
    }
}
