/* Stand-in for NeoForge FML, which cannot be had here: only what WWPG calls, written from its callers. */
package net.neoforged.fml;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.ModFile;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Constructs the mods found on the class path and takes them through loading, in mod order: a mod comes after
 * the mods it lists with ordering {@code AFTER} and before those with {@code BEFORE}, else in class path order.
 */
public final class ModLoader {
    private static final List<ModContainer> MODS = new ArrayList<>();

    private ModLoader() {}

    /**
     * Each mod gets its own bus and container and its {@code @Mod} class is constructed with them; then the
     * registries are filled, capabilities are registered, common setup runs and loading completes.
     */
    public static synchronized List<ModContainer> loadMods() {
        if (!MODS.isEmpty()) throw new IllegalStateException("Mods are already loaded");
        List<ModFile> files = ModFile.findAll();
        for (String modId : modOrder(files)) {
            ModFile file = files.stream().filter(f -> f.modIds().contains(modId)).findFirst().orElseThrow();
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer container = new ModContainer(modId, file.version(modId), modBus);
            construct(file.findModClass(modId), modBus, container);
            MODS.add(container);
        }
        for (ResourceLocation registry : BuiltInRegistries.REGISTRY.keySet()) {
            postEventWrapContainerInModOrder(new RegisterEvent(ResourceKey.createRegistryKey(registry)));
        }
        postEventWrapContainerInModOrder(new RegisterCapabilitiesEvent());
        // Nothing is posted between these two, unlike NeoForge, which also posts the sided setup
        // events and the InterModEnqueueEvent and InterModProcessEvent.
        dispatchParallelEvent(new FMLCommonSetupEvent());
        dispatchParallelEvent(new FMLLoadCompleteEvent());
        return List.copyOf(MODS);
    }

    /** The mods loaded so far, in mod order. */
    public static synchronized List<ModContainer> loadedMods() { return List.copyOf(MODS); }

    private static List<String> modOrder(List<ModFile> files) {
        List<String> pending = new ArrayList<>();
        for (ModFile file : files) pending.addAll(file.modIds());
        Map<String, Set<String>> comesAfter = new HashMap<>();
        for (ModFile file : files) {
            for (ModFile.Dependency dependency : file.dependencies()) {
                if (!pending.contains(dependency.dependency())) continue;
                switch (dependency.ordering()) {
                    case "AFTER" -> comesAfter.computeIfAbsent(dependency.modId(), id -> new HashSet<>()).add(dependency.dependency());
                    case "BEFORE" -> comesAfter.computeIfAbsent(dependency.dependency(), id -> new HashSet<>()).add(dependency.modId());
                    default -> {}
                }
            }
        }
        List<String> order = new ArrayList<>();
        while (!pending.isEmpty()) {
            String next = pending.stream().filter(id -> order.containsAll(comesAfter.getOrDefault(id, Set.of())))
                    .findFirst().orElseThrow(() -> new IllegalStateException("Mods order each other in a cycle: " + pending));
            pending.remove(next);
            order.add(next);
        }
        return order;
    }

    private static void construct(String modClass, IEventBus modBus, ModContainer container) {
        try {
            // Only a public constructor taking exactly (IEventBus, ModContainer) is accepted,
            // unlike NeoForge, which also allows other parameter sets such as Dist, or none.
            Class.forName(modClass, true, ModFile.loader()).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " cannot be constructed", e);
        }
    }

    private static void dispatchParallelEvent(ParallelDispatchEvent event) {
        // Each mod sees the event in turn on this thread here, unlike NeoForge, which posts
        // parallel events to mods concurrently on worker threads.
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
