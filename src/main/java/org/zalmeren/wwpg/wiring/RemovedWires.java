/*
 * Keeps a per-level set of wire UUIDs that must stay removed, as SavedData named
 * wwpg_removed_wires. get loads or creates the instance through the level's data storage. remember
 * adds an identity and marks the data dirty, and contains answers lookups. load and save turn the
 * set into a versioned NBT list of int-array UUIDs and back.
 */
package org.zalmeren.wwpg.wiring;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Durable tombstones of removed PG wires, by wire UUID. A wire entity whose UUID is recorded here
 * is killed instead of being rebuilt from saved data.
 */
public final class RemovedWires extends SavedData {
    private static final int FORMAT = 1;
    /**
     * This set only grows, since no method removes an entry.
     */
    private final Set<UUID> removed = new HashSet<>();

    public static RemovedWires get(ServerLevel level) {
        // Later calls return the same stored instance, so what remember records on it is written
        // at the next save.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(RemovedWires::new,
                (tag, registries) -> load(tag)), "wwpg_removed_wires");
    }

    public boolean contains(UUID wire) {
        // A null UUID reads as not contained instead of raising an error.
        return wire != null && removed.contains(wire);
    }

    /** Records the wire as removed. Tombstones are never dropped, so a save written later still holds it. */
    public void remember(UUID wire) {
        // A wire already recorded leaves the data clean, so recording it twice causes no extra
        // save.
        if (removed.add(Objects.requireNonNull(wire, "wire")))
            setDirty();
    }

    static RemovedWires load(CompoundTag tag) {
        // Any other version fails loading, so a layout change needs a new FORMAT value.
        if (tag.getInt("Version") != FORMAT)
            throw new IllegalStateException("Unknown WWPG removed wire format " + tag.getInt("Version"));
        var result = new RemovedWires();
        // UUIDs are stored as int arrays, matching NbtUtils.createUUID in save.
        for (Tag wire : tag.getList("Wires", Tag.TAG_INT_ARRAY))
            if (!result.removed.add(NbtUtils.loadUUID(wire)))
                throw new IllegalStateException("Duplicate removed PG wire identity");
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", FORMAT);
        var wires = new ListTag();
        // Sorted so the same set always produces the same save.
        removed.stream().sorted().forEach(id -> wires.add(NbtUtils.createUUID(id)));
        tag.put("Wires", wires);
        return tag;
    }
}
