/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.collections;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockEntityTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlock;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlockEntity;
import org.patryk3211.powergrid.electricity.devices.ResistorBlock;
import org.patryk3211.powergrid.electricity.devices.ResistorBlockEntity;
import org.patryk3211.powergrid.electricity.devices.VoltageSourceBlock;
import org.patryk3211.powergrid.electricity.devices.VoltageSourceBlockEntity;

/** PG's blocks and their block entity types, registered when this class loads. */
public final class ModdedBlocks {
    public static final VoltageSourceBlock VOLTAGE_SOURCE = block("voltage_source", new VoltageSourceBlock());
    public static final ResistorBlock RESISTOR = block("resistor", new ResistorBlock());
    public static final DeviceConnectorBlock DEVICE_CONNECTOR = block("device_connector", new DeviceConnectorBlock());
    public static final BlockEntityType<VoltageSourceBlockEntity> VOLTAGE_SOURCE_ENTITY =
        entity("voltage_source", BlockEntityType.Builder.of(
            (pos, state) -> new VoltageSourceBlockEntity(ModdedBlocks.VOLTAGE_SOURCE_ENTITY, pos, state), VOLTAGE_SOURCE));
    public static final BlockEntityType<ResistorBlockEntity> RESISTOR_ENTITY =
        entity("resistor", BlockEntityType.Builder.of(
            (pos, state) -> new ResistorBlockEntity(ModdedBlocks.RESISTOR_ENTITY, pos, state), RESISTOR));
    public static final BlockEntityType<DeviceConnectorBlockEntity> DEVICE_CONNECTOR_ENTITY = entity("device_connector",
        BlockEntityType.Builder.of(
            (pos, state) -> new DeviceConnectorBlockEntity(ModdedBlocks.DEVICE_CONNECTOR_ENTITY, pos, state), DEVICE_CONNECTOR));

    private ModdedBlocks() {}

    private static <T extends Block> T block(String name, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("powergrid", name), block);
    }

    private static <T extends BlockEntity> BlockEntityType<T> entity(String name, BlockEntityType.Builder<T> builder) {
        BlockEntityType<T> type = builder.build(null);
        BlockEntityTypes.bind(type);
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("powergrid", name), type);
    }
}
