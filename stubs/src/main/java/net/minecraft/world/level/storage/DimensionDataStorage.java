/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data by name, each in its file {@code <name>.dat} of the level's data folder. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path folder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    private Path file(String name) { return folder.resolve(name + ".dat"); }

    /** The data under the name: already loaded, else read from its file, else made fresh. */
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    /** The data under the name if loaded or saved, else null. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && Files.exists(file(name))) {
            try {
                data = factory.deserializer().apply(NbtIo.read(file(name)).getCompound("data"), registries);
            } catch (IOException e) {
                // A file that cannot be read throws here, unlike Minecraft, which logs the error
                // and treats the data as absent.
                throw new UncheckedIOException("Could not read saved data " + name, e);
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes each dirty data to its file and marks it clean. */
    public synchronized void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) continue;
            CompoundTag file = new CompoundTag();
            // Only the data tag is written, unlike Minecraft, which also stamps the file with a
            // DataVersion for later upgrading.
            file.put("data", data.save(new CompoundTag(), registries));
            try {
                NbtIo.write(file, file(entry.getKey()));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save data " + entry.getKey(), e);
            }
            data.setDirty(false);
        }
    }
}
