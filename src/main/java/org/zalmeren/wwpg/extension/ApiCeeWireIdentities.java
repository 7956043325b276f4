/*
 * Keeps a saved, per-level two-way map between CEE wire endpoint pairs and randomly minted UUIDs,
 * so API code can name a wire across server restarts. The static hooks connected and removed
 * respond to wire events: connected mints a fresh identity when the pair already has one or
 * touches an API-observed terminal, and removed drops the pair's entry. Every key passes through
 * stable, which rejects negative terminal IDs and copies positions to immutable ones, so lookups
 * match stored keys. Changes call setDirty, and save writes a versioned, sorted list that load
 * validates strictly.
 */
package org.zalmeren.wwpg.extension;

import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * CEE connection records do not contain API wire identity, so this saved store keeps it across server restarts.
 * Endpoint pairs are stored with immutable positions and looked up by exact endpoint pair.
 */
public final class ApiCeeWireIdentities extends SavedData {

    /**
     * Written as "Version" by save; load rejects any other value.
     */
    private static final int FORMAT = 1;
    /**
     * Used only by currentConnection, to ask CEE's infrastructure data whether a recorded pair
     * still exists.
     */
    private final ServerLevel level;
    /**
     * This map and byIdentity are kept as exact inverses: every mutation updates both, and load
     * rejects duplicates in either direction.
     */
    private final Map<InWorldNodeConnection, UUID> byConnection = new HashMap<>();
    private final Map<UUID, InWorldNodeConnection> byIdentity = new HashMap<>();

    ApiCeeWireIdentities(ServerLevel level) {
        this.level = level;
    }

    public static ApiCeeWireIdentities get(ServerLevel level) {
        // computeIfAbsent returns the level's cached instance, creating an empty one or loading
        // the named file on first access; the loader also receives the level so currentConnection
        // keeps working after load.
        return level.getDataStorage().computeIfAbsent(new Factory<>(() -> new ApiCeeWireIdentities(level),
                (tag, registries) -> load(tag, level)), "wwpg_api_cee_wire_identities");
    }

    /** Returns the identity for this exact endpoint pair, minting one if none is recorded yet. */
    UUID remember(InWorldNodeConnection connection) {
        connection = stable(connection);
        UUID existing = byConnection.get(connection);
        // An unknown pair goes through reconnected, which mints a UUID and marks the store dirty.
        return existing != null ? existing : reconnected(connection);
    }

    /** Reads an already-connected endpoint pair without minting identities for CEE-to-CEE wires. */
    public Optional<UUID> id(InWorldNodeConnection connection) {
        // Negative terminal IDs would make stable throw, so they are checked first and reported as
        // empty instead.
        if (connection == null || connection.node1().id() < 0 || connection.node2().id() < 0) return Optional.empty();
        return Optional.ofNullable(byConnection.get(stable(connection)));
    }

    /** Returns the saved API-observed identities attached to one backend terminal block. */
    public Set<UUID> idsAt(BlockPos position) {
        // Linear scan over every entry; positions are compared with equals, so a mutable BlockPos
        // argument still matches the stored immutable positions.
        return byConnection.entrySet().stream()
                .filter(entry -> entry.getKey().node1().sourcePos().equals(position)
                        || entry.getKey().node2().sourcePos().equals(position))
                .map(Map.Entry::getValue)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Resolves the backend edge for this identity, only if CEE still holds connection data for it.
     */
    Optional<InWorldNodeConnection> currentConnection(UUID identity) {
        InWorldNodeConnection connection = byIdentity.get(Objects.requireNonNull(identity, "identity"));
        // A recorded pair still yields empty when CEE holds no connection data for it;
        // recordedConnection reads the pair without that check.
        return connection != null && level != null
                && InfrastructureSavedData.load(level).getConnectionData(connection) != null
                ? Optional.of(connection) : Optional.empty();
    }

    /** Resolves the saved endpoint pair without checking whether CEE currently holds it. */
    Optional<InWorldNodeConnection> recordedConnection(UUID identity) {
        return Optional.ofNullable(byIdentity.get(Objects.requireNonNull(identity, "identity")));
    }

    /**
     * Always replaces: any UUID already held by this exact pair is discarded, so a reconnected
     * wire gets a new identity rather than its previous one.
     */
    UUID reconnected(InWorldNodeConnection connection) {
        connection = stable(connection);
        UUID existing = byConnection.remove(connection);
        if (existing != null) byIdentity.remove(existing);
        UUID id;
        // Retries until the UUID is unused, which keeps byIdentity one-to-one even on a collision.
        do id = UUID.randomUUID(); while (byIdentity.containsKey(id));
        byConnection.put(connection, id);
        byIdentity.put(id, connection);
        setDirty();
        return id;
    }

    void forget(InWorldNodeConnection connection) {
        // setDirty is called only when an entry was actually removed.
        UUID previous = byConnection.remove(stable(connection));
        if (previous != null) {
            byIdentity.remove(previous);
            setDirty();
        }
    }

    public static void connected(ServerLevel level, InWorldNode first, InWorldNode second) {
        // These guards mirror stable's precondition, so events with negative IDs are ignored
        // rather than throwing.
        if (level == null || first == null || second == null || first.id() < 0 || second.id() < 0) return;
        // CEE also emits ordinary connected notifications for its own machine contacts, so only wires that already
        // have an identity or touch an API-observed terminal get a fresh identity here.
        ApiTerminals.captureNativeReplacement(level, first.sourcePos());
        // Both endpoints are passed to captureNativeReplacement even when no identity ends up
        // being minted.
        ApiTerminals.captureNativeReplacement(level, second.sourcePos());

        InWorldNodeConnection connection = new InWorldNodeConnection(first, second);
        ApiCeeWireIdentities identities = get(level);
        // A pair that already has an identity is re-minted here, as are new pairs where either end
        // is API-observed.
        if (identities.id(connection).isPresent()
                || apiObserved(level, first.sourcePos()) || apiObserved(level, second.sourcePos())) {
            identities.reconnected(connection);
        }
    }

    private static boolean apiObserved(ServerLevel level, BlockPos position) {
        // A position counts as API-observed if ApiTerminals has a terminal there or
        // ApiTerminalIdentities records at least one owner for it.
        return ApiTerminals.existing(level, position) != null
                || !ApiTerminalIdentities.get(level).ownersAt(position).isEmpty();
    }

    public static void removed(ServerLevel level, InWorldNodeConnection connection) {
        if (level == null || connection == null || connection.node1().id() < 0 || connection.node2().id() < 0) return;
        ApiCeeWireIdentities identities = get(level);
        // Disconnects of wires that never had an identity leave the store untouched.
        if (identities.id(connection).isPresent()) identities.forget(connection);
    }

    private static InWorldNodeConnection stable(InWorldNodeConnection connection) {
        Objects.requireNonNull(connection, "connection");
        // Builds a new connection even when the input is already stable, so callers can pass any
        // instance.
        return new InWorldNodeConnection(stable(connection.node1()), stable(connection.node2()));
    }

    private static InWorldNode stable(InWorldNode node) {
        // Only nonnegative native terminal IDs can be saved.
        if (node.id() < 0) {
            throw new IllegalArgumentException("A saved CEE wire endpoint requires a nonnegative native terminal ID");
        }
        // The immutable copy stops later changes to a caller's mutable position from altering a
        // stored key's hash.
        return new InWorldNode(node.id(), node.sourcePos().immutable());
    }

    static ApiCeeWireIdentities load(CompoundTag tag, ServerLevel level) {
        // A missing Version reads as 0 and is rejected like any other unknown format.
        if (tag.getInt("Version") != FORMAT) throw new IllegalStateException(
                "Unknown WWPG CEE wire identity format " + tag.getInt("Version"));
        ApiCeeWireIdentities result = new ApiCeeWireIdentities(level);
        for (Tag value : tag.getList("Wires", Tag.TAG_COMPOUND)) {
            CompoundTag wire = (CompoundTag) value;
            if (!wire.hasUUID("UUID")) throw new IllegalStateException("Missing saved CEE wire identity");
            UUID id = wire.getUUID("UUID");
            int[] endpoints = wire.getIntArray("Endpoints");
            // Layout is id, x, y, z for the first node, then the same for the second; a missing
            // array reads as empty and fails the length check.
            if (endpoints.length != 8 || endpoints[0] < 0 || endpoints[4] < 0)
                throw new IllegalStateException("Invalid saved CEE wire endpoints");
            InWorldNode first = new InWorldNode(endpoints[0],
                    new BlockPos(endpoints[1], endpoints[2], endpoints[3]));
            InWorldNode second = new InWorldNode(endpoints[4],
                    new BlockPos(endpoints[5], endpoints[6], endpoints[7]));
            // A pair whose two endpoints are equal is treated as corrupt data.
            if (first.equals(second)) throw new IllegalStateException("A saved CEE wire cannot join a terminal to itself");
            InWorldNodeConnection connection = new InWorldNodeConnection(first, second);
            // putIfAbsent on both maps catches a repeated endpoint pair or a repeated UUID, and
            // either one aborts the whole load.
            if (result.byConnection.putIfAbsent(connection, id) != null
                    || result.byIdentity.putIfAbsent(id, connection) != null) {
                throw new IllegalStateException("Duplicate saved CEE wire identity or endpoint pair");
            }
        }
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", FORMAT);
        ListTag wires = new ListTag();
        // Sorting by connection makes the saved list order deterministic regardless of HashMap
        // iteration order.
        byConnection.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            InWorldNode first = entry.getKey().node1();
            InWorldNode second = entry.getKey().node2();
            CompoundTag wire = new CompoundTag();
            wire.putUUID("UUID", entry.getValue());
            wire.putIntArray("Endpoints", new int[]{first.id(), first.sourcePos().getX(),
                    first.sourcePos().getY(), first.sourcePos().getZ(),
                    second.id(), second.sourcePos().getX(), second.sourcePos().getY(),
                    second.sourcePos().getZ()});
            wires.add(wire);
        });
        // The list is stored under "Wires", the key load reads as compound entries.
        tag.put("Wires", wires);
        return tag;
    }
}
