/* Stand-in for NeoForge FML, which cannot be had here: only what WWPG calls, written from its callers. */
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

/** The loaded mods. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return getModContainerById(modId).isPresent(); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods().stream().filter(mod -> mod.getModId().equals(modId)).findFirst();
    }

    public List<ModContainer> mods() { return ModLoader.loadedMods(); }
}
