/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics;

import java.util.function.Supplier;

import com.george_vi.electroenergetics.content.bulb.BulbBlock;
import com.george_vi.electroenergetics.content.connector.ConnectorBlock;
import com.george_vi.electroenergetics.content.connector.InsulatorBlock;
import com.george_vi.electroenergetics.content.creative_battery.CreativeBatteryBlock;
import com.george_vi.electroenergetics.content.electronic_components.capacitor.CapacitorBlock;
import com.george_vi.electroenergetics.content.electronic_components.inductor.InductorBlock;
import com.george_vi.electroenergetics.content.electronic_components.resistor.ResistorBlock;
import com.george_vi.electroenergetics.content.fuse.FuseBlock;
import com.george_vi.electroenergetics.content.resistive_heater.ResistiveHeaterBlock;
import com.george_vi.electroenergetics.content.transmission_distribution.transformer.TransformerBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** CEE's blocks, registered on first use. */
public final class CEEBlocks {
    public static final Supplier<ResistorBlock> RESISTOR = register("resistor", new ResistorBlock());
    public static final Supplier<CapacitorBlock> CAPACITOR = register("capacitor", new CapacitorBlock());
    public static final Supplier<InductorBlock> INDUCTOR = register("inductor", new InductorBlock());
    public static final Supplier<CreativeBatteryBlock> CREATIVE_BATTERY = register("creative_battery", new CreativeBatteryBlock());
    public static final Supplier<BulbBlock> BULB = register("bulb", new BulbBlock());
    public static final Supplier<ResistiveHeaterBlock> RESISTIVE_HEATER = register("resistive_heater", new ResistiveHeaterBlock());
    public static final Supplier<FuseBlock> FUSE = register("fuse", new FuseBlock());
    public static final Supplier<ConnectorBlock> CONNECTOR = register("connector", new ConnectorBlock());
    public static final Supplier<InsulatorBlock> INSULATOR = register("insulator", new InsulatorBlock());
    public static final Supplier<TransformerBlock> TRANSFORMER = register("transformer", new TransformerBlock());
    /** Holds a catenary span's end (node 0); it is not a device. */
    public static final Supplier<Block> CATENARY_HOLDER = register("catenary_holder", new Block());

    private CEEBlocks() {}

    private static <T extends Block> Supplier<T> register(String name, T block) {
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("electroenergetics", name), block);
        return () -> block;
    }
}
