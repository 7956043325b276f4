/*
 * Entry point of the mod: the constructor only registers listeners, split between the mod bus and
 * the game bus. The mod bus gets loading-time set-up, ending with the provider claims frozen at
 * load complete. The game bus gets chunk, entity, block and item events, the per-tick electrical
 * frame, the command and clean-up. Per-level state held by the static helpers is dropped when a
 * server level unloads, and all of it when the server stops. /wwpg errors reads the retained
 * diagnostics of a level's bridge and API circuits.
 */
package org.zalmeren.wwpg;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.zalmeren.wwpg.api.neoforge.ElectricalProviders;
import org.zalmeren.wwpg.bridge.Bridges;
import org.zalmeren.wwpg.bridge.PentodeInitialization;
import org.zalmeren.wwpg.bridge.RestorationCoordinator;
import org.zalmeren.wwpg.bridge.ServerElectricalSchedule;
import org.zalmeren.wwpg.compat.cio.CioCompatibility;
import org.zalmeren.wwpg.compat.schematic.PgSchematicWires;
import org.zalmeren.wwpg.equipment.HandheldMeters;
import org.zalmeren.wwpg.experimental.CeeStateGeometry;
import org.zalmeren.wwpg.experimental.PlainWireBatch;
import org.zalmeren.wwpg.experimental.ScopedRestoration;
import org.zalmeren.wwpg.experimental.WireTreeBatch;
import org.zalmeren.wwpg.extension.ApiCircuits;
import org.zalmeren.wwpg.extension.ApiElectric;
import org.zalmeren.wwpg.extension.ApiTerminals;
import org.zalmeren.wwpg.extension.CeeAdapters;
import org.zalmeren.wwpg.extension.NativeApiReadings;
import org.zalmeren.wwpg.wiring.CeeElectric;
import org.zalmeren.wwpg.wiring.TerminalCache;

/** Entry point: wires every listener and clean-up of the mod. */
@Mod("wwpg")
public final class WorldWidePowerGrid {
    /**
     * Shared logger, also used by the bridge, the schedule and the native bootstrap.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public WorldWidePowerGrid(IEventBus modBus, ModContainer container) {
        // Add-ons claim their blocks during RegisterCapabilitiesEvent, which reaches every mod's bus in turn; claims
        // close at load complete, once every mod (also those loaded after this one) has had that event.
        modBus.addListener(FMLLoadCompleteEvent.class, event -> ElectricalProviders.freeze());
        CeeAdapters.initialize(modBus);
        modBus.addListener(CioCompatibility::registerAdapters);
        ApiElectric.register(modBus);
        CeeElectric.register(modBus);
        modBus.addListener(PgSchematicWires::setup);

        IEventBus game = NeoForge.EVENT_BUS;
        game.addListener(RestorationCoordinator::loaded);
        game.addListener(ApiCircuits::chunkLoaded);
        game.addListener(RestorationCoordinator::unloaded);
        game.addListener(ApiTerminals::chunkUnloaded);
        game.addListener(RestorationCoordinator::entityLoaded);
        game.addListener(ApiCircuits::blockPlaced);
        game.addListener(CioCompatibility::placed);
        game.addListener(CioCompatibility::tooltip);
        game.addListener(HandheldMeters::interact);
        game.addListener(HandheldMeters::useTick);
        // One electrical frame per server tick, after the levels have ticked.
        game.addListener(ServerTickEvent.Post.class, event -> ServerElectricalSchedule.tick(event.getServer()));
        // Registers /wwpg errors with no permission requirement of its own.
        game.addListener(RegisterCommandsEvent.class, event -> event.getDispatcher().register(Commands.literal("wwpg")
                .then(Commands.literal("errors").executes(WorldWidePowerGrid::errors))));
        // Each helper drops its entries for the level in this fixed order; client levels are
        // ignored.
        game.addListener(LevelEvent.Unload.class, event -> {
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            ApiCircuits.unload(level);
            NativeApiReadings.unload(level);
            RestorationCoordinator.unload(level);
            WireTreeBatch.unload(level);
            TerminalCache.unload(level);
            Bridges.unload(level);
            ServerElectricalSchedule.unload(level);
        });
        // Empties the static, process-wide state of every helper, so nothing from this server
        // carries over into one started later in the same process.
        game.addListener(ServerStoppingEvent.class, event -> {
            ApiCircuits.clear();
            NativeApiReadings.clear();
            RestorationCoordinator.clear();
            PentodeInitialization.clear();
            WireTreeBatch.reportAndClear();
            ScopedRestoration.reportAndClear();
            PlainWireBatch.reportAndReset();
            CeeStateGeometry.reportAndClear();
            Bridges.clear();
            ServerElectricalSchedule.clear();
        });
    }

    /** {@code /wwpg errors}: the retained diagnostics of the bridge and of the API for the sender's level. */
    private static int errors(CommandContext<CommandSourceStack> context) {
        // The sender's level, not the overworld, decides whose diagnostics are shown.
        ServerLevel level = context.getSource().getLevel();
        // Bridge lines come first, then the API's. Bridges.get creates an empty bridge for a level
        // that had none yet, and that bridge simply reports nothing.
        List<String> lines = new ArrayList<>(Bridges.get(level).diagnostics());
        lines.addAll(ApiCircuits.get(level).diagnostics());
        // With nothing retained, one fixed line is sent and the command returns 0. Otherwise it
        // returns the number of lines sent, e.g. 3 for two bridge lines and one API line.
        if (lines.isEmpty()) context.getSource().sendSuccess(() -> Component.literal("No electrical errors retained"), false);
        for (String line : lines) context.getSource().sendSuccess(() -> Component.literal(line), false);
        return lines.size();
    }
}
