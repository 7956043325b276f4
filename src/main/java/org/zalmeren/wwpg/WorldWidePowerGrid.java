package org.zalmeren.wwpg;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;

import org.slf4j.Logger;
import org.zalmeren.wwpg.api.neoforge.ElectricalProviders;

/** Entry point: wires every listener and clean-up of the mod. */
@Mod("wwpg")
public final class WorldWidePowerGrid {
    public static final Logger LOGGER = LogUtils.getLogger();

    public WorldWidePowerGrid(IEventBus modBus, ModContainer container) {
        // Add-ons claim their blocks during RegisterCapabilitiesEvent, which reaches every mod's bus in turn; claims
        // close at load complete, once every mod (also those loaded after this one) has had that event.
        modBus.addListener(FMLLoadCompleteEvent.class, event -> ElectricalProviders.freeze());
    }
}
