package org.zalmeren.wwpg;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.slf4j.Logger;
import org.zalmeren.wwpg.api.neoforge.ElectricalProviders;

/** Entry point: wires every listener and clean-up of the mod. */
@Mod("wwpg")
public final class WorldWidePowerGrid {
    public static final Logger LOGGER = LogUtils.getLogger();

    public WorldWidePowerGrid(IEventBus modBus, ModContainer container) {
        // Add-ons claim their blocks during the event; once every listener has run, claims close.
        modBus.addListener(EventPriority.LOWEST, RegisterCapabilitiesEvent.class, event -> ElectricalProviders.freeze());
    }
}
