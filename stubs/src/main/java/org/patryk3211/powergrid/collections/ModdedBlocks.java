/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.collections;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockEntityTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.patryk3211.powergrid.electricity.battery.BatteryBlock;
import org.patryk3211.powergrid.electricity.battery.BatteryBlockEntity;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlock;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlockEntity;
import org.patryk3211.powergrid.electricity.devices.ResistorBlock;
import org.patryk3211.powergrid.electricity.febridge.FEInverterBlock;
import org.patryk3211.powergrid.electricity.febridge.FEInverterBlockEntity;
import org.patryk3211.powergrid.kinetics.motor.ConstantSpeedMotorBlockEntity;
import org.patryk3211.powergrid.kinetics.motor.ElectricMotorBlock;
import org.patryk3211.powergrid.kinetics.motor.ElectricMotorBlockEntity;
import org.patryk3211.powergrid.electricity.devices.ResistorBlockEntity;
import org.patryk3211.powergrid.electricity.devices.VoltageSourceBlock;
import org.patryk3211.powergrid.electricity.devices.VoltageSourceBlockEntity;

/** PG's blocks and their block entity types, registered when this class loads. */
public final class ModdedBlocks {
    public static final VoltageSourceBlock VOLTAGE_SOURCE = block("voltage_source", new VoltageSourceBlock());
    public static final ResistorBlock RESISTOR = block("resistor", new ResistorBlock());
    public static final DeviceConnectorBlock DEVICE_CONNECTOR = block("device_connector", new DeviceConnectorBlock());
    public static final BatteryBlock BATTERY = block("battery", new BatteryBlock());
    public static final FEInverterBlock FE_INVERTER = block("fe_inverter", new FEInverterBlock());
    public static final ElectricMotorBlock ELECTRIC_MOTOR = block("electric_motor", new ElectricMotorBlock());
    public static final ElectricMotorBlock CONSTANT_SPEED_MOTOR = block("constant_speed_motor", new ElectricMotorBlock());
    public static final BlockEntityType<VoltageSourceBlockEntity> VOLTAGE_SOURCE_ENTITY =
        entity("voltage_source", BlockEntityType.Builder.of(
            (pos, state) -> new VoltageSourceBlockEntity(ModdedBlocks.VOLTAGE_SOURCE_ENTITY, pos, state), VOLTAGE_SOURCE));
    public static final BlockEntityType<ResistorBlockEntity> RESISTOR_ENTITY =
        entity("resistor", BlockEntityType.Builder.of(
            (pos, state) -> new ResistorBlockEntity(ModdedBlocks.RESISTOR_ENTITY, pos, state), RESISTOR));
    public static final BlockEntityType<DeviceConnectorBlockEntity> DEVICE_CONNECTOR_ENTITY = entity("device_connector",
        BlockEntityType.Builder.of(
            (pos, state) -> new DeviceConnectorBlockEntity(ModdedBlocks.DEVICE_CONNECTOR_ENTITY, pos, state), DEVICE_CONNECTOR));

    public static final BlockEntityType<BatteryBlockEntity> BATTERY_ENTITY = entity("battery", BlockEntityType.Builder.of(
        (pos, state) -> new BatteryBlockEntity(ModdedBlocks.BATTERY_ENTITY, pos, state), BATTERY));
    public static final BlockEntityType<FEInverterBlockEntity> FE_INVERTER_ENTITY = entity("fe_inverter", BlockEntityType.Builder.of(
        (pos, state) -> new FEInverterBlockEntity(ModdedBlocks.FE_INVERTER_ENTITY, pos, state), FE_INVERTER));
    public static final BlockEntityType<ElectricMotorBlockEntity> ELECTRIC_MOTOR_ENTITY = entity("electric_motor",
        BlockEntityType.Builder.of((pos, state) -> new ElectricMotorBlockEntity(ModdedBlocks.ELECTRIC_MOTOR_ENTITY, pos, state),
            ELECTRIC_MOTOR));
    public static final BlockEntityType<ConstantSpeedMotorBlockEntity> CONSTANT_SPEED_MOTOR_ENTITY = entity("constant_speed_motor",
        BlockEntityType.Builder.of((pos, state) -> new ConstantSpeedMotorBlockEntity(ModdedBlocks.CONSTANT_SPEED_MOTOR_ENTITY, pos, state),
            CONSTANT_SPEED_MOTOR));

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
