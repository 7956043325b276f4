/* Stand-in for NeoForge FML, which cannot be had here: only what WWPG calls, written from its callers. */
package net.neoforged.fml;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.ModFile;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/** Constructs the mods found on the class path and takes them through loading, in the order they were found. */
public final class ModLoader {
    private static final List<ModContainer> MODS = new ArrayList<>();

    private ModLoader() {}

    /**
     * Each mod gets its own bus and container and its {@code @Mod} class is constructed with them; then
     * capabilities are registered, common setup runs and loading completes.
     */
    public static synchronized List<ModContainer> loadMods() {
        if (!MODS.isEmpty()) throw new IllegalStateException("Mods are already loaded");
        for (ModFile file : ModFile.findAll()) {
            for (String modId : file.modIds()) {
                IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                ModContainer container = new ModContainer(modId, modBus);
                construct(file.findModClass(modId), modBus, container);
                MODS.add(container);
            }
        }
        postEventWrapContainerInModOrder(new RegisterCapabilitiesEvent());
        dispatchParallelEvent(new FMLCommonSetupEvent());
        dispatchParallelEvent(new FMLLoadCompleteEvent());
        return List.copyOf(MODS);
    }

    private static void construct(String modClass, IEventBus modBus, ModContainer container) {
        try {
            Class.forName(modClass).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " cannot be constructed", e);
        }
    }

    private static void dispatchParallelEvent(ParallelDispatchEvent event) {
        postEventWrapContainerInModOrder(event);
        event.runEnqueuedWork();
    }

    /** Posts the event on each mod's bus in turn. */
    public static void postEventWrapContainerInModOrder(Event event) {
        List<ModContainer> mods;
        synchronized (ModLoader.class) {
            mods = List.copyOf(MODS);
        }
        for (ModContainer mod : mods) mod.getEventBus().post(event);
    }
}
