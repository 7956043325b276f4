/*
 * Keeps, per server level, a saved record of each API device owner's terminal identities (native
 * id to key), the PG and CEE wires that owner holds, and wire sets still waiting to be removed. An
 * owner must be registered through remember before rememberWires accepts wires for it, and forget
 * drops its identities and wires together while leaving any pending removal in place. Every
 * mutator marks the data dirty only when the stored contents actually change. load accepts formats
 * 1 and 2 and rejects malformed entries by throwing, while save always writes format 2 with
 * entries sorted so the same contents always give the same output.
 */
package org.zalmeren.wwpg.extension;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.zalmeren.wwpg.api.Terminal;
import org.zalmeren.wwpg.api.WWPGApi;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks.PartId;

/**
 * Level saved data whose four maps are keyed by Owner, so owner equality decides which entries
 * belong together.
 */
final class ApiTerminalIdentities extends SavedData {
    /**
     * Format that save always writes, so data loaded as format 1 is written back as format 2.
     */
    private static final int FORMAT = 2;
    /**
     * Stays 0 for an instance built fresh by get rather than read by load; loadedFormat() turns
     * that 0 into an empty result.
     */
    private int loadedFormat;

    /**
     * Per owner, native terminal id to saved key; each inner map is stored as an immutable copy.
     */
    private final Map<Owner, Map<Integer, String>> identities = new HashMap<>();
    /**
     * PG wire sets are filled only by rememberWires or load, and are dropped by forget together
     * with the identities.
     */
    private final Map<Owner, Set<PartId>> pgWires = new HashMap<>();
    private final Map<Owner, Set<UUID>> ceeWires = new HashMap<>();
    // Wires queued for removal, kept in the save until the removal is finished.
    private final Map<Owner, WireOwnership> pendingRemovals = new HashMap<>();

    /**
     * The compact constructor copies both sets, so later changes to the caller's sets do not reach
     * a queued removal, and null elements are rejected.
     */
    record WireOwnership(Set<PartId> pgWires, Set<UUID> ceeWires) {
        WireOwnership {
            pgWires = Set.copyOf(pgWires);
            ceeWires = Set.copyOf(ceeWires);
        }
    }

    // Immutable save owner.
    record Owner(BlockPos position, String block, String provider, String slot) {
        /**
         * Stores an immutable position so a mutable BlockPos passed in cannot change later and
         * corrupt the hash of a map key.
         */
        Owner { position = position.immutable(); }
    }

    /**
     * Returns the instance saved under this name, building an empty one when none exists; the
     * registries passed to the loader are ignored.
     */
    static ApiTerminalIdentities get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(ApiTerminalIdentities::new,
            (tag, registries) -> load(tag)), "wwpg_api_terminal_identities");
    }

    /**
     * Returns a copy, and an empty map for an owner never remembered.
     */
    Map<Integer, String> history(Owner owner) { return Map.copyOf(identities.getOrDefault(owner, Map.of())); }

    /**
     * Scans only owners with saved identities, so owners that appear only in pending removals are
     * not found.
     */
    List<Owner> ownersAt(BlockPos position) {
        return identities.keySet().stream().filter(owner -> owner.position().equals(position)).toList();
    }

    List<Owner> owners() { return List.copyOf(identities.keySet()); }

    OptionalInt loadedFormat() { return loadedFormat == 0 ? OptionalInt.empty() : OptionalInt.of(loadedFormat); }

    /**
     * Returns the stored set, which is already an immutable copy, or an empty set.
     */
    Set<PartId> pgWires(Owner owner) { return pgWires.getOrDefault(owner, Set.of()); }

    Set<UUID> ceeWires(Owner owner) { return ceeWires.getOrDefault(owner, Set.of()); }

    Map<Owner, WireOwnership> pendingRemovals() { return Map.copyOf(pendingRemovals); }

    /**
     * Merges the new wires with any removal already queued for the owner, so repeated calls
     * accumulate: a queued {A} plus a new {B} gives {A, B}.
     */
    void queueRemoval(Owner owner, Set<PartId> pg, Set<UUID> cee) {
        var old = pendingRemovals.get(owner);
        var joinedPg = new HashSet<>(pg);
        var joinedCee = new HashSet<>(cee);
        if (old != null) { joinedPg.addAll(old.pgWires()); joinedCee.addAll(old.ceeWires()); }
        var next = new WireOwnership(joinedPg, joinedCee);
        // Validation runs on the merged set, so a bad id throws before the pending map is changed.
        validatePgWires(next.pgWires());
        if (!next.equals(old)) { pendingRemovals.put(owner, next); setDirty(); }
    }

    /**
     * Marks dirty only if a removal was actually queued for this owner.
     */
    void finishRemoval(Owner owner) { if (pendingRemovals.remove(owner) != null) setDirty(); }

    private static void validatePgWires(Set<PartId> wires) {
        // Accepts a SimpleId, or a ComplexId whose sub index is at least 0; any other PartId type
        // or a negative sub throws, which keeps -1 free as the SimpleId marker used by save.
        for (var id : wires) if (!(id instanceof WorldNetworks.SimpleId) && !(id instanceof WorldNetworks.ComplexId complex) || id instanceof WorldNetworks.ComplexId complex && complex.sub() < 0)
            throw new IllegalArgumentException("Unsupported PG wire ownership identity");
    }

    /**
     * Replaces the owner's wire sets as a whole rather than merging, unlike queueRemoval.
     */
    void rememberWires(Owner owner, Set<PartId> pg, Set<UUID> cee) {
        // Only owners whose terminals were already remembered may own wires.
        if (!identities.containsKey(owner)) throw new IllegalArgumentException("Wire ownership requires a validated API terminal owner");
        var nextPg = Set.copyOf(pg); var nextCee = Set.copyOf(cee); validatePgWires(nextPg);
        if (!nextPg.equals(pgWires.getOrDefault(owner, Set.of())) || !nextCee.equals(ceeWires.getOrDefault(owner, Set.of()))) {
            pgWires.put(owner, nextPg); ceeWires.put(owner, nextCee); setDirty();
        }
    }

    /**
     * Terminals left out of the list keep their saved entries. For example, saved {1:"a"} with
     * terminals (1,"a") and (2,"b") becomes {1:"a", 2:"b"} and marks the data dirty.
     */
    void remember(Owner owner, List<Terminal> terminals) {
        // Saved identities are kept; new terminals are only added.
        var next = new HashMap<>(identities.getOrDefault(owner, Map.of()));
        // Runs before any entry is added, so a conflicting list leaves the saved map untouched,
        // and putIfAbsent below can only add new ids.
        validate(next, terminals);
        for (var terminal : terminals) next.putIfAbsent(terminal.nativeId(), terminal.key());
        if (!next.equals(identities.get(owner))) { identities.put(owner, Map.copyOf(next)); setDirty(); }
    }

    // Rejects null or duplicate terminals and any change of a saved native id to key mapping.
    static void validate(Map<Integer, String> previous, List<Terminal> terminals) {
        var byKey = new HashMap<String, Integer>();
        // Inverse of the saved map, used to catch a known key that arrives under a different id.
        previous.forEach((nativeId, key) -> byKey.put(key, nativeId));
        var ids = new HashSet<Integer>(); var keys = new HashSet<String>();
        for (var terminal : terminals) {
            if (terminal == null || !ids.add(terminal.nativeId()) || !keys.add(terminal.key())) throw new IllegalArgumentException("Duplicate or null API terminal identity");
            var previousKey = previous.get(terminal.nativeId());
            if (previousKey != null && !previousKey.equals(terminal.key()))
                throw new IllegalArgumentException("Native terminal " + terminal.nativeId() + " changed saved key from " + previousKey + " to " + terminal.key());
            // For example, saved {3:"x"} and terminal (4,"x") give previousId 3, which differs
            // from 4, so the call throws.
            var previousId = byKey.get(terminal.key());
            if (previousId != null && previousId != terminal.nativeId())
                throw new IllegalArgumentException("Terminal " + terminal.key() + " changed saved native identity from " + previousId + " to " + terminal.nativeId());
        }
    }

    /**
     * Wire sets are removed only when the owner had saved identities; any pending removal for the
     * owner is kept.
     */
    void forget(Owner owner) {
        if (identities.remove(owner) != null) {
            pgWires.remove(owner);
            ceeWires.remove(owner);
            setDirty();
        }
    }

    static ApiTerminalIdentities load(CompoundTag tag) {
        // A missing Version reads as 0 and is rejected like any unknown format.
        int version = tag.getInt("Version");
        if (version != 1 && version != 2) throw new IllegalStateException("Unknown WWPG API terminal identity format " + tag.getInt("Version"));
        var result = new ApiTerminalIdentities();
        result.loadedFormat = version;
        // A missing Devices list reads as empty, which yields an empty instance.
        for (var generic : tag.getList("Devices", CompoundTag.TAG_COMPOUND)) {
            var entry = (CompoundTag) generic;
            var position = entry.getIntArray("Position");
            if (position.length != 3) throw new IllegalStateException("Invalid saved API device position");
            var owner = new Owner(new BlockPos(position[0], position[1], position[2]),
                entry.getString("Block"), entry.getString("Provider"), entry.getString("Slot"));
            // Blank block, provider or slot strings are rejected, which also covers a missing tag
            // that reads as an empty string.
            if (owner.block().isBlank() || owner.provider().isBlank() || owner.slot().isBlank()) throw new IllegalStateException("Invalid saved API device owner");
            var terminals = new HashMap<Integer, String>();
            var keys = new HashSet<String>();
            for (var genericTerminal : entry.getList("Terminals", CompoundTag.TAG_COMPOUND)) {
                var terminal = (CompoundTag) genericTerminal;
                int id = terminal.getInt("NativeId"); var key = terminal.getString("Key");
                // Each terminal needs an id from 0 to MAX_TERMINAL_ID and a non-blank key, and
                // both the id and the key must be unique within the device.
                if (id < 0 || id > WWPGApi.MAX_TERMINAL_ID || key.isBlank() || !keys.add(key) || terminals.putIfAbsent(id, key) != null)
                    throw new IllegalStateException("Invalid saved API terminal identity");
            }
            if (result.identities.putIfAbsent(owner, Map.copyOf(terminals)) != null)
                throw new IllegalStateException("Duplicate saved API device identity");

            // Format 1 has no wire lists, so these owners get no wire entries and pgWires or
            // ceeWires return empty sets for them.
            if (version == 1) continue;

            var pg = new HashSet<PartId>();
            for (var genericWire : entry.getList("PgWires", CompoundTag.TAG_COMPOUND)) {
                var wire = (CompoundTag) genericWire;
                if (!wire.hasUUID("UUID")) throw new IllegalStateException("Invalid saved PG wire identity");
                int sub = wire.getInt("Sub");
                if (sub < -1) throw new IllegalStateException("Invalid saved PG wire sub-index");
                // A Sub of -1 marks a SimpleId and any Sub of 0 or more a ComplexId, mirroring how
                // save writes them.
                var id = sub == -1
                    ? new WorldNetworks.SimpleId(wire.getUUID("UUID"))
                    : new WorldNetworks.ComplexId(wire.getUUID("UUID"), sub);
                if (!pg.add(id)) throw new IllegalStateException("Duplicate saved PG wire identity");
            }
            result.pgWires.put(owner, Set.copyOf(pg));

            var cee = new HashSet<UUID>();
            for (var genericWire : entry.getList("CeeWires", Tag.TAG_INT_ARRAY))
                if (!cee.add(NbtUtils.loadUUID(genericWire))) throw new IllegalStateException("Duplicate saved CEE wire identity");
            result.ceeWires.put(owner, Set.copyOf(cee));
        }
        // Pending removals exist only in format 2. Their owners are checked on their own and need
        // not appear in Devices.
        if (version == 2) for (var generic : tag.getList("PendingRemovals", CompoundTag.TAG_COMPOUND)) {
            var entry = (CompoundTag) generic;
            var position = entry.getIntArray("Position");
            if (position.length != 3) throw new IllegalStateException("Invalid pending API removal position");
            var owner = new Owner(new BlockPos(position[0], position[1], position[2]),
                entry.getString("Block"), entry.getString("Provider"), entry.getString("Slot"));
            if (owner.block().isBlank() || owner.provider().isBlank() || owner.slot().isBlank()) throw new IllegalStateException("Invalid pending API removal owner");
            var pg = new HashSet<PartId>();
            for (var genericWire : entry.getList("PgWires", CompoundTag.TAG_COMPOUND)) {
                var wire = (CompoundTag) genericWire;
                if (!wire.hasUUID("UUID") || wire.getInt("Sub") < -1) throw new IllegalStateException("Invalid pending PG wire identity");
                if (!pg.add(wire.getInt("Sub") == -1
                    ? new WorldNetworks.SimpleId(wire.getUUID("UUID"))
                    : new WorldNetworks.ComplexId(wire.getUUID("UUID"), wire.getInt("Sub")))) throw new IllegalStateException("Duplicate pending PG wire identity");
            }
            var cee = new HashSet<UUID>();
            for (var genericWire : entry.getList("CeeWires", Tag.TAG_INT_ARRAY)) if (!cee.add(NbtUtils.loadUUID(genericWire))) throw new IllegalStateException("Duplicate pending CEE wire identity");
            // Each pending owner may appear only once; the WireOwnership constructor copies both
            // sets.
            if (result.pendingRemovals.putIfAbsent(owner, new WireOwnership(pg, cee)) != null) throw new IllegalStateException("Duplicate pending API removal owner");
        }
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Always writes the current format, so a format 1 save is upgraded the next time it is
        // written.
        tag.putInt("Version", FORMAT);
        var devices = new ListTag();
        // Sorts owners by a position, block, provider and slot string so the saved list order does
        // not depend on HashMap iteration.
        identities.entrySet().stream()
            .sorted(Comparator.comparing(entry -> entry.getKey().position().toShortString() + "/"
                + entry.getKey().block() + "/" + entry.getKey().provider() + "/" + entry.getKey().slot()))
            .forEach(saved -> {
                var owner = saved.getKey();
                var entry = new CompoundTag();
                entry.putIntArray("Position", new int[]{owner.position().getX(), owner.position().getY(), owner.position().getZ()});
                entry.putString("Block", owner.block());
                entry.putString("Provider", owner.provider());
                entry.putString("Slot", owner.slot());
                var terminals = new ListTag();
                saved.getValue().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(identity -> {
                    var terminal = new CompoundTag(); terminal.putInt("NativeId", identity.getKey()); terminal.putString("Key", identity.getValue()); terminals.add(terminal);
                });
                entry.put("Terminals", terminals);
                var pg = new ListTag();
                // PartId has no natural order here, so wires are sorted by their string form for
                // stable output.
                pgWires(owner).stream().sorted(Comparator.comparing(Object::toString)).forEach(id -> {
                    var wire = new CompoundTag();
                    if (id instanceof WorldNetworks.SimpleId simple) { wire.putUUID("UUID", simple.id()); wire.putInt("Sub", -1); }
                    else if (id instanceof WorldNetworks.ComplexId complex) { wire.putUUID("UUID", complex.id()); wire.putInt("Sub", complex.sub()); }
                    else throw new IllegalStateException("Unknown native PG wire identity type");
                    pg.add(wire);
                }); entry.put("PgWires", pg);
                // CEE wire UUIDs use their natural ordering and are written as int-array UUID
                // tags, which load reads back with NbtUtils.loadUUID.
                var cee = new ListTag(); ceeWires(owner).stream().sorted().forEach(id -> cee.add(NbtUtils.createUUID(id))); entry.put("CeeWires", cee);
                devices.add(entry);
            });
        tag.put("Devices", devices);
        var pending = new ListTag();
        // Pending removals are written with the same layout and sort key as devices, minus the
        // Terminals list.
        pendingRemovals.entrySet().stream().sorted(Comparator.comparing(entry -> entry.getKey().position().toShortString()
            + "/" + entry.getKey().block() + "/" + entry.getKey().provider() + "/" + entry.getKey().slot())).forEach(saved -> {
            var owner = saved.getKey(); var entry = new CompoundTag();
            entry.putIntArray("Position", new int[]{owner.position().getX(), owner.position().getY(), owner.position().getZ()});
            entry.putString("Block", owner.block()); entry.putString("Provider", owner.provider()); entry.putString("Slot", owner.slot());
            var pg = new ListTag(); saved.getValue().pgWires().stream().sorted(Comparator.comparing(Object::toString)).forEach(id -> {
                var wire = new CompoundTag();
                if (id instanceof WorldNetworks.SimpleId simple) { wire.putUUID("UUID", simple.id()); wire.putInt("Sub", -1); }
                else if (id instanceof WorldNetworks.ComplexId complex) { wire.putUUID("UUID", complex.id()); wire.putInt("Sub", complex.sub()); }
                else throw new IllegalStateException("Unknown pending PG wire identity type");
                pg.add(wire);
            }); entry.put("PgWires", pg);
            var cee = new ListTag(); saved.getValue().ceeWires().stream().sorted().forEach(id -> cee.add(NbtUtils.createUUID(id))); entry.put("CeeWires", cee);
            pending.add(entry);
        }); tag.put("PendingRemovals", pending);
        return tag;
    }
}
