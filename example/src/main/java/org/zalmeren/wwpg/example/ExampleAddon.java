/*
 * Registers one block whose electrical behaviour comes from an in-code device, places that block
 * at a fixed position whenever a server level loads, and prints the device's status and
 * per-element readings for the overworld after every server tick. The capability listener hands
 * the API a fresh Heater for the block. The device has no terminals, so its whole circuit lives on
 * its two internal nodes.
 */
package org.zalmeren.wwpg.example;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.zalmeren.wwpg.api.CircuitDescription;
import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.ElectricalDevice;
import org.zalmeren.wwpg.api.ElectricalModel;
import org.zalmeren.wwpg.api.Element;
import org.zalmeren.wwpg.api.InternalNode;
import org.zalmeren.wwpg.api.Terminal;
import org.zalmeren.wwpg.api.TickContext;
import org.zalmeren.wwpg.api.neoforge.ElectricalDevices;
import org.zalmeren.wwpg.api.neoforge.ElectricalMeasurements;
import org.zalmeren.wwpg.api.neoforge.ElectricalProviders;

/**
 * An add-on that claims one block for a device: a 20 V source feeding two parallel 100 Ω resistors, grounded.
 * It places the block when the level loads and prints what the API reads for it after every server tick.
 */
@Mod("wwpg_example")
public final class ExampleAddon {
    /**
     * Fixed position shared by the load listener, which places the block there, and the tick
     * listener, which reads it back.
     */
    static final BlockPos POS = new BlockPos(0, 64, 0);
    /**
     * Registered when the class initializes, which is before the constructor runs, so the
     * capability claim can name it.
     */
    static final Block HEATER = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("wwpg_example", "heater"), new Block());

    record Heater() implements ElectricalDevice {
        @Override public String providerId() { return "wwpg_example:heater"; }
        @Override public List<Terminal> terminals() { return List.of(); }

        @Override
        public CircuitDescription prepare(TickContext context) {
            // All three elements sit between the same two nodes, so the resistors are in parallel
            // with the source. An ideal solve gives each resistor 20 V / 100 Ω = 0.2 A and 0.2 A ×
            // 20 V = 4 W, or 0.4 A in total. The last argument names minus as the grounded node.
            return new CircuitDescription(List.of(), List.of(new InternalNode("plus"), new InternalNode("minus")), List.of(
                    new Element("source", "plus", "minus", new ElectricalModel.VoltageSource(20)),
                    new Element("left", "plus", "minus", new ElectricalModel.Resistor(100)),
                    new Element("right", "plus", "minus", new ElectricalModel.Resistor(100))), Set.of("minus"));
        }

        /**
         * Results are not kept here; the tick listener reads them through ElectricalMeasurements
         * instead.
         */
        @Override public void commit(DeviceResults results) {}
    }

    public ExampleAddon(IEventBus modBus, ModContainer container) {
        modBus.addListener(RegisterCapabilitiesEvent.class, event -> ElectricalProviders.registerBlock(event,
                "wwpg_example:heater", (level, pos, state, entity, context) -> new Heater(), HEATER));
        NeoForge.EVENT_BUS.addListener(LevelEvent.Load.class, event -> {
            // Client levels are skipped, but every server level gets the block, not only the
            // overworld.
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            level.setBlockAndUpdate(POS, HEATER.defaultBlockState());
            // Placed by code, not by a player: the add-on tells the API that a device is there.
            ElectricalDevices.changed(level, POS);
        });
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            DeviceResults results = ElectricalMeasurements.read(event.getServer().overworld(), POS);
            StringBuilder line = new StringBuilder("heater: " + results.status());
            // Elements are sorted by name, so each line lists left, right and source in that
            // order.
            results.elements().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> line.append(
                    String.format(" %s %.2f V %.3f A %.2f W;", entry.getKey(), entry.getValue().lastVoltageVolts(),
                            entry.getValue().lastCurrentAmps(), entry.getValue().meanPowerWatts())));
            if (!results.detail().isEmpty()) line.append(" (").append(results.detail()).append(')');
            System.out.println(line);
        });
    }
}
