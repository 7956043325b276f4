/*
 * Defines a test add-on mod. Its constructor adds a capability listener that claims the lamp block
 * for one provider and then tries a second claim of the same block, keeping whatever exception
 * that refusal throws. Tests fill SETUP before the mods load, so their own listeners join the same
 * mod bus.
 */
package org.zalmeren.wwpg.addon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.zalmeren.wwpg.api.CircuitDescription;
import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.ElectricalDevice;
import org.zalmeren.wwpg.api.Terminal;
import org.zalmeren.wwpg.api.TickContext;
import org.zalmeren.wwpg.api.neoforge.ElectricalProviders;

/** An add-on for the tests: it depends on wwpg, loads after it, and claims its lamp block for a device. */
@Mod("lampaddon")
public final class LampAddon {
    /**
     * Registered when the class initialises, under the add-on's own namespace, so the claims below
     * refer to an existing block.
     */
    public static final Block LAMP = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("lampaddon", "lamp"), new Block());
    /** What a test adds to the add-on's mod bus (claims, adapters) before the host loads the mods. */
    public static final List<Consumer<IEventBus>> SETUP = new ArrayList<>();
    /** What a second claim of the lamp answered. */
    public static RuntimeException duplicateClaim;

    /**
     * The device carries the provider ID it was built under, which is the same string passed at
     * registration.
     */
    public record Lamp(String providerId) implements ElectricalDevice {
        @Override public List<Terminal> terminals() { return List.of(); }
        @Override public CircuitDescription prepare(TickContext context) { return CircuitDescription.empty(); }
        @Override public void commit(DeviceResults results) {}
    }

    public LampAddon(IEventBus modBus, ModContainer container) {
        modBus.addListener(RegisterCapabilitiesEvent.class, event -> {
            // Builds a fresh Lamp for every lookup, tagged with the claiming provider's ID.
            ElectricalProviders.registerBlock(event, "lampaddon:lamps", (level, pos, state, entity, context) -> new Lamp("lampaddon:lamps"), LAMP);
            try {
                // Tries a second provider for a block that is already claimed. If this call does
                // not throw, duplicateClaim stays null.
                ElectricalProviders.registerBlock(event, "lampaddon:again", (level, pos, state, entity, context) -> null, LAMP);
            } catch (RuntimeException refused) {
                duplicateClaim = refused;
            }
        });
        // Runs after the claim listener has been added to the bus, so a test's setup joins the bus
        // after it.
        SETUP.forEach(setup -> setup.accept(modBus));
    }
}
