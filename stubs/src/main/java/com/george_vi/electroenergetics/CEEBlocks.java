/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics;

import java.util.function.Supplier;

import com.george_vi.electroenergetics.content.bulb.BulbBlock;
import com.george_vi.electroenergetics.content.buzzer.BuzzerBlock;
import com.george_vi.electroenergetics.content.buzzer.BuzzerBlockEntity;
import com.george_vi.electroenergetics.content.cut_off_switch.CutOffSwitchBlock;
import com.george_vi.electroenergetics.content.cut_off_switch.EmergencyStopBlock;
import com.george_vi.electroenergetics.content.cut_off_switch.MomentarySwitchBlock;
import com.george_vi.electroenergetics.content.electric_motor.ElectricMotorBlock;
import com.george_vi.electroenergetics.content.electric_motor.ElectricMotorBlockEntity;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelBlock;
import com.george_vi.electroenergetics.content.energy_meter.EnergyMeterBlock;
import com.george_vi.electroenergetics.content.energy_meter.TriPolarEnergyMeterBlock;
import com.george_vi.electroenergetics.content.fuse.FuseHolderBlock;
import com.george_vi.electroenergetics.content.transmission_distribution.hv_switch.HVSwitchBlock;
import com.george_vi.electroenergetics.content.variac.VariacBlock;
import com.george_vi.electroenergetics.content.bundled_wire.BundledWireTerminationBlock;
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
import net.minecraft.world.level.BlockEntityTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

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
    public static final Supplier<BundledWireTerminationBlock> DUPLEX_TERMINATION = register("duplex_termination",
            new BundledWireTerminationBlock(CEEWireTypes.DUPLEX.get()));
    public static final Supplier<CutOffSwitchBlock> CUT_OFF_SWITCH = register("cut_off_switch", new CutOffSwitchBlock());
    public static final Supplier<EmergencyStopBlock> EMERGENCY_STOP = register("emergency_stop", new EmergencyStopBlock());
    public static final Supplier<MomentarySwitchBlock> MOMENTARY_SWITCH = register("momentary_switch", new MomentarySwitchBlock());
    public static final Supplier<HVSwitchBlock> HV_SWITCH = register("hv_switch", new HVSwitchBlock());
    public static final Supplier<EnergyMeterBlock> ENERGY_METER = register("energy_meter", new EnergyMeterBlock());
    public static final Supplier<TriPolarEnergyMeterBlock> TRI_POLAR_ENERGY_METER = register("tri_polar_energy_meter",
            new TriPolarEnergyMeterBlock());
    public static final Supplier<FuseHolderBlock> FUSE_HOLDER = register("fuse_holder", new FuseHolderBlock());
    public static final Supplier<ElectricalPanelBlock> ELECTRICAL_PANEL = register("electrical_panel", new ElectricalPanelBlock());
    public static final Supplier<VariacBlock> VARIAC = register("variac", new VariacBlock());
    public static final Supplier<BuzzerBlock> BUZZER = register("buzzer", new BuzzerBlock());
    public static final Supplier<ElectricMotorBlock> ELECTRIC_MOTOR = register("electric_motor", new ElectricMotorBlock());
    public static final BlockEntityType<BuzzerBlockEntity> BUZZER_ENTITY = bind(new BlockEntityType<>(
            (pos, state) -> new BuzzerBlockEntity(CEEBlocks.BUZZER_ENTITY, pos, state), java.util.Set.of(BUZZER.get())));
    public static final BlockEntityType<ElectricMotorBlockEntity> ELECTRIC_MOTOR_ENTITY = bind(new BlockEntityType<>(
            (pos, state) -> new ElectricMotorBlockEntity(CEEBlocks.ELECTRIC_MOTOR_ENTITY, pos, state), java.util.Set.of(ELECTRIC_MOTOR.get())));
    /** Holds a catenary span's end (node 0); it is not a device. */
    public static final Supplier<Block> CATENARY_HOLDER = register("catenary_holder", new Block());

    private CEEBlocks() {}

    private static <T extends Block> Supplier<T> register(String name, T block) {
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("electroenergetics", name), block);
        return () -> block;
    }

    private static <T extends BlockEntityType<?>> T bind(T type) {
        BlockEntityTypes.bind(type);
        return type;
    }
}
