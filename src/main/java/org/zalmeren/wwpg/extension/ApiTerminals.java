/*
 * Resolves API-provided electrical devices at block positions and keeps one ApiElectric holder per
 * position in the level's TerminalCache, recording a diagnostic string per position whenever
 * lookup, validation or refresh fails. Server refresh first queues removal of saved owners whose
 * block has changed, then retires queued removals whose chunks are ready, then re-resolves every
 * cached terminal and rebuilds its PG nodes. Removal tears down the holder's observed wire parts,
 * nodes, cee wires and unconnected infrastructure nodes, and records removed wire ids in
 * RemovedWires. Wiring checks combine chunk readiness with the removals queued in
 * ApiTerminalIdentities.
 */
package org.zalmeren.wwpg.extension;

import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.zalmeren.wwpg.api.ElectricalDevice;
import org.zalmeren.wwpg.api.neoforge.ElectricalCapabilities;
import org.zalmeren.wwpg.api.neoforge.ElectricalProviders;
import org.zalmeren.wwpg.wiring.RemovedWires;
import org.zalmeren.wwpg.wiring.TerminalCache;
import org.zalmeren.wwpg.wiring.Terminals;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;

/**
 * Loads exposed electrical devices on demand and maintains the stable adapter attached to each terminal.
 * Positions owned by native electrical blocks are never exposed through the API.
 */
public final class ApiTerminals {
    /**
     * Holds only static helpers, so no instances are created.
     */
    private ApiTerminals() {
    }

    /**
     * Returns null without touching the capability system when the level or position is null, the
     * level has no terminal cache, or the chunk is not loaded; any exception or linkage error
     * during lookup or validation becomes a recorded failure and a null result.
     */
    public static ElectricalDevice device(Level level, BlockPos pos) {
        if (level == null || pos == null || TerminalCache.get(level) == null || !level.hasChunkAt(pos))
            return null;
        // On the server the chunk must already be present, so getChunkNow keeps lookup from
        // loading a chunk; the shift gives chunk coordinates, e.g. x = 17 gives 1 and x = -1 gives
        // -1.
        if (level instanceof ServerLevel serverLevel && serverLevel.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null)
            return null;
        var nativeState = Terminals.loadedState(level, pos);
        // A native PG node or ElectricalDeviceBlock always wins: null is returned, and a failure
        // is recorded only when an API provider is also registered for that block.
        if (Terminals.nativePg(level, pos) != null || nativeState.getBlock() instanceof ElectricalDeviceBlock) {
            ElectricalProviders.owner(nativeState.getBlock())
                    .ifPresent(owner -> failure(level, pos, "Electrical provider " + owner + " conflicts with an upstream-owned electrical device"));
            return null;
        }
        try {
            var state = Terminals.loadedState(level, pos);
            var blockEntity = loadedBlockEntity(level, pos);
            // CHECK lookup does not create missing block entities, so a block that should have one
            // but has none yet is treated as having no device rather than being queried with a
            // null entity.
            if (state.hasBlockEntity() && blockEntity == null)
                return null;
            var device = level.getCapability(ElectricalCapabilities.DEVICE, pos, state, blockEntity, null);
            if (device != null) {
                ElectricalProviders.validate(state.getBlock(), device);
                // The provider id must be namespace:path in lowercase, e.g. "mod:cells/cell_a"
                // passes and "Mod:cell" fails; throwing here sends the device to the catch below,
                // so it is reported and dropped.
                if (device.providerId() == null || !device.providerId().matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                        || device.slotId() == null || device.slotId().isBlank())
                    throw new IllegalArgumentException("Invalid electrical provider or slot identity");
            }
            return device;
        } catch (RuntimeException | LinkageError exception) {
            failure(level, pos, "Electrical capability lookup failed: " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Server lookups from any thread other than the server thread return null before the device or
     * the cache is touched.
     */
    public static ApiElectric get(Level level, BlockPos pos) {
        if (level instanceof ServerLevel server && !server.getServer().isSameThread())
            return null;
        var device = device(level, pos);
        return updateHolder(level, pos, device);
    }

    /**
     * Reuses the cached holder while the identity and owner are unchanged, updating it in place
     * with the fresh device. On the server an identity or owner change is only reported and yields
     * null, leaving the old holder for refreshPosition to remove; on the client the holder is
     * simply replaced.
     */
    private static ApiElectric updateHolder(Level level, BlockPos pos, ElectricalDevice device) {
        var cache = TerminalCache.get(level);
        if (cache == null || device == null)
            return null;
        try {
            var electrics = cache.api();
            var electric = electrics.get(pos);
            if (electric == null) {
                electric = new ApiElectric(level, pos, device);
                // Keyed by an immutable copy so that a caller's mutable position cannot later
                // shift the map key.
                electrics.put(pos.immutable(), electric);
            } else {
                if (!electric.sameIdentity(device) || electric.ownerChanged()) {
                    if (level instanceof ServerLevel) {
                        failure(level, pos, "Electrical owner changed; awaiting topology replacement");
                        return null;
                    }
                    electric = new ApiElectric(level, pos, device);
                    electrics.put(pos.immutable(), electric);
                }
                electric.update(device);
            }
            // A successful resolution clears any earlier diagnostic for this position.
            cache.apiFailures().remove(pos);
            return electric;
        } catch (RuntimeException | LinkageError exception) {
            failure(level, pos, "Electrical terminal discovery failed: "
                    + exception.getClass().getSimpleName() + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Ready means the chunk is present without loading, the position is ticking, and the chunk's
     * entities are loaded; all three are checked against the same packed chunk coordinate.
     */
    public static boolean ready(ServerLevel level, BlockPos pos) {
        var chunk = ChunkPos.asLong(pos);
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null
                && level.getChunkSource().isPositionTicking(chunk) && level.areEntitiesLoaded(chunk);
    }

    /** World wires may attach only to a ticking API terminal with loaded entities and no queued removal. */
    public static boolean canWire(ServerLevel level, BlockPos pos) {
        return ready(level, pos) && !pendingRemoval(level, pos);
    }

    /** Wire endpoints require full ticking readiness; unloaded positions block only already-known terminals. */
    public static boolean blockedWireEndpoint(ServerLevel level, BlockPos pos) {
        if (pos == null)
            return false;
        // In an unloaded chunk nothing can be resolved, so the position blocks only when something
        // is already known there: a cached holder, a saved owner or a queued removal.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null)
            return existing(level, pos) != null
                    || !ApiTerminalIdentities.get(level).ownersAt(pos).isEmpty()
                    || pendingRemoval(level, pos);
        var block = Terminals.loadedState(level, pos).getBlock();
        // Native electrical positions never block here; they are left to the native wiring rules.
        if (Terminals.nativePg(level, pos) != null || block instanceof ElectricalDeviceBlock)
            return false;
        // Registered API blocks block until fully wireable; any other block blocks only while a
        // removal is queued at its position.
        return ElectricalProviders.registeredBlocks().contains(block) ? !canWire(level, pos) : pendingRemoval(level, pos);
    }

    /** True while a removal of an owner at this position is still queued. */
    public static boolean pendingRemoval(ServerLevel level, BlockPos pos) {
        return ApiTerminalIdentities.get(level).pendingRemovals().keySet().stream()
                .anyMatch(owner -> owner.position().equals(pos));
    }

    /**
     * Several owners can be queued at one position, so the PG wire ids of all of them are merged
     * into one immutable set.
     */
    public static Set<WorldNetworks.PartId> pendingPgWireIdentities(ServerLevel level, BlockPos pos) {
        Set<WorldNetworks.PartId> identities = new HashSet<>();
        ApiTerminalIdentities.get(level).pendingRemovals().forEach((owner, scope) -> {
            if (owner.position().equals(pos))
                identities.addAll(scope.pgWires());
        });
        return Set.copyOf(identities);
    }

    /**
     * Same merge as for PG wires, over the UUIDs of cee wires queued for retirement.
     */
    public static Set<UUID> pendingCeeWireIdentities(ServerLevel level, BlockPos pos) {
        Set<UUID> identities = new HashSet<>();
        ApiTerminalIdentities.get(level).pendingRemovals().forEach((owner, scope) -> {
            if (owner.position().equals(pos))
                identities.addAll(scope.ceeWires());
        });
        return Set.copyOf(identities);
    }

    /**
     * On the server the chunk is read without loading it and the block entity without creating it;
     * on the client the level lookup is used only when the chunk is loaded.
     */
    public static BlockEntity loadedBlockEntity(Level level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            var chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            return chunk == null ? null : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
        }
        return level.hasChunkAt(pos) ? level.getBlockEntity(pos) : null;
    }

    /**
     * Builds an immutable snapshot from position to the device each cached holder currently holds.
     */
    public static Map<BlockPos, ElectricalDevice> known(Level level) {
        var cache = TerminalCache.get(level);
        if (cache == null || cache.api().isEmpty())
            return Map.of();
        var known = new HashMap<BlockPos, ElectricalDevice>();
        for (var entry : cache.api().entrySet())
            known.put(entry.getKey(), entry.getValue().device());
        return Map.copyOf(known);
    }

    /**
     * Immutable copy, so callers cannot change the live diagnostics map.
     */
    public static Map<BlockPos, String> failures(Level level) {
        var cache = TerminalCache.get(level);
        return cache == null ? Map.of() : Map.copyOf(cache.apiFailures());
    }

    /**
     * Plain cache read, with no device lookup, validation or readiness check.
     */
    public static ApiElectric existing(Level level, BlockPos pos) {
        var cache = TerminalCache.get(level);
        return cache == null ? null : cache.api().get(pos);
    }

    /**
     * True if any saved owner at the position has this native id in its history, or if any removal
     * is queued there, whatever the id.
     */
    public static boolean knownSavedTerminal(ServerLevel level, BlockPos pos, int nativeId) {
        var identities = ApiTerminalIdentities.get(level);
        for (var owner : identities.ownersAt(pos))
            if (identities.history(owner).containsKey(nativeId))
                return true;
        return identities.pendingRemovals().keySet().stream()
                .anyMatch(owner -> owner.position().equals(pos));
    }

    public static OptionalInt savedOwnershipFormat(ServerLevel level) {
        return ApiTerminalIdentities.get(level).loadedFormat();
    }

    /**
     * Unites the saved PG wire ids of every owner recorded at the position into one immutable set.
     */
    public static Set<WorldNetworks.PartId> savedPgWireIdentities(ServerLevel level, BlockPos pos) {
        var identities = ApiTerminalIdentities.get(level);
        var savedIdentities = new HashSet<WorldNetworks.PartId>();
        for (var owner : identities.ownersAt(pos))
            savedIdentities.addAll(identities.pgWires(owner));
        return Set.copyOf(savedIdentities);
    }

    /**
     * Only owners whose recorded registry key equals the removed block's key are queued. The live
     * holder's owner is added even if it was never saved, and its observed parts and cee wires are
     * merged in so that unsaved wires are retired too. Parts are captured first, and only when the
     * live holder belonged to the removed block.
     */
    public static void ownerRemoved(ServerLevel level, BlockPos pos, BlockState previous) {
        var oldBlock = BuiltInRegistries.BLOCK.getKey(previous.getBlock()).toString();
        var identities = ApiTerminalIdentities.get(level);
        var electric = existing(level, pos);
        if (electric != null && electric.persistentOwner().block().equals(oldBlock))
            electric.captureReplacementParts();
        var owners = new HashSet<>(identities.ownersAt(pos));
        if (electric != null)
            owners.add(electric.persistentOwner());
        for (var owner : owners) {
            if (!owner.block().equals(oldBlock))
                continue;
            var pgWires = new HashSet<>(identities.pgWires(owner));
            var ceeWires = new HashSet<>(identities.ceeWires(owner));
            if (electric != null && electric.persistentOwner().equals(owner)) {
                pgWires.addAll(electric.observedParts().keySet());
                ceeWires.addAll(electric.observedCeeWires());
            }
            identities.queueRemoval(owner, pgWires, ceeWires);
        }
    }

    /**
     * Server only and only with the chunk present. A live holder just captures its parts when its
     * owner changed; otherwise each saved owner whose block differs from the block now in place is
     * queued for removal.
     */
    public static void captureNativeReplacement(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)
                || server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null)
            return;
        var electric = existing(level, pos);
        if (electric != null) {
            if (electric.ownerChanged())
                electric.captureReplacementParts();
            return;
        }
        var identities = ApiTerminalIdentities.get(server);
        for (var owner : identities.ownersAt(pos)) {
            if (owner.block().equals(BuiltInRegistries.BLOCK.getKey(Terminals.loadedState(level, pos).getBlock()).toString()))
                continue;
            identities.queueRemoval(owner, identities.pgWires(owner), identities.ceeWires(owner));
        }
    }

    /**
     * Stores a line such as "<dimension> 10, 64, -3 provider=undeclared: reason" under an
     * immutable key, replacing any earlier entry for the position; it does nothing when the level
     * has no cache.
     */
    private static void failure(Level level, BlockPos pos, String reason) {
        var cache = TerminalCache.get(level);
        if (cache == null)
            return;
        var provider = ElectricalProviders.owner(Terminals.loadedState(level, pos).getBlock()).orElse("undeclared");
        String diagnostic = level.dimension().location() + " " + pos.toShortString()
                + " provider=" + provider + ": " + reason;
        cache.apiFailures().put(pos.immutable(), ApiDiagnostics.detail(diagnostic));
    }

    /**
     * The order matters: replaced owners are queued before pending removals are retired, so both
     * happen in one pass before cached terminals refresh. Keys are copied because refreshPosition
     * can remove cache entries, and a failure at one position is recorded without stopping the
     * rest.
     */
    public static void refresh(ServerLevel level) {
        queueReplacedSavedOwners(level);
        retirePending(level);
        var cache = TerminalCache.get(level);
        if (cache == null || cache.api().isEmpty())
            return;
        for (var pos : List.copyOf(cache.api().keySet())) {
            if (!ready(level, pos))
                continue;
            try {
                refreshPosition(level, pos);
            } catch (RuntimeException | LinkageError exception) {
                failure(level, pos, "Electrical terminal refresh failed: "
                        + exception.getClass().getSimpleName() + ": " + exception.getMessage());
            }
        }
    }

    /**
     * An owner change or a new provider identity fully removes the old holder first, because
     * updateHolder refuses identity changes on the server. A null provider leaves an unchanged
     * holder cached and returns null. The geometry flag is read before invalid connections are
     * removed and nodes rebuilt, and geometryRefreshed runs only after refreshPgNodes.
     */
    private static ApiElectric refreshPosition(ServerLevel level, BlockPos pos) {
        var electric = existing(level, pos);
        var provider = device(level, pos);
        if (electric != null && (electric.ownerChanged()
                || provider != null && !electric.sameIdentity(provider))) {
            remove(level, pos);
            electric = null;
        }
        if (provider == null)
            return null;
        electric = updateHolder(level, pos, provider);
        if (electric != null) {
            electric.resumed();
            electric.rememberPreparedConnections();
            var geometryChanged = electric.geometryChanged();
            electric.removeInvalidConnections();
            Terminals.refreshPgNodes(level, pos, electric, geometryChanged);
            electric.geometryRefreshed();
        }
        return electric;
    }

    /**
     * Throws IllegalStateException when the position is not ready; after a refresh, a missing
     * holder or one whose identity does not match the expected device gives an
     * IllegalArgumentException carrying the recorded diagnostic when one exists.
     */
    public static ApiElectric prepare(ServerLevel level, BlockPos pos, ElectricalDevice expected) {
        if (!ready(level, pos))
            throw new IllegalStateException("API terminal owner is not ready at " + pos.toShortString());
        var electric = refreshPosition(level, pos);
        if (electric != null && electric.sameIdentity(expected))
            return electric;
        throw new IllegalArgumentException(failures(level).getOrDefault(pos,
                "API terminal owner is unavailable at " + pos.toShortString()));
    }

    /**
     * Holders in the unloading chunk are suspended but stay cached; refreshPosition resumes them
     * once the position is ready again.
     */
    public static void chunkUnloaded(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof Level level))
            return;
        var cache = TerminalCache.get(level);
        if (cache == null || cache.api().isEmpty())
            return;
        var chunk = event.getChunk().getPos();
        cache.api().forEach((pos, electric) -> {
            if (pos.getX() >> 4 == chunk.x && pos.getZ() >> 4 == chunk.z)
                electric.suspended();
        });
    }

    public static void remove(Level level, BlockPos pos) {
        var cache = TerminalCache.get(level);
        if (cache == null)
            return;
        var electrics = cache.api();
        // The retirement check runs while the holder is still in the cache, before any teardown.
        if (level instanceof ServerLevel server && electrics.containsKey(pos))
            ApiCircuits.requireRetirementAllowed(server);
        var electric = electrics.remove(pos);
        if (level instanceof ServerLevel server && electric != null) {
            // Parts are captured before anything is torn down, so the teardown below sees the
            // holder's final parts.
            electric.captureReplacementParts();
            var owner = electric.persistentOwner();
            ApiCircuits.retireOwner(server, pos, owner.provider(), owner.slot());
            var identities = ApiTerminalIdentities.get(server);
            var terminalIdentities = electric.identityHistory();
            var worldNetworks = GlobalElectricNetworks.getWorldNetworks((LevelAccessor) level);
            if (worldNetworks != null) {
                var nodes = electric.observedNodes();
                // A part is handled only if the networks still map its id to this exact object.
                // Owned parts are told which endpoint vanished: endpoint1 when it is a block
                // endpoint at this position, otherwise endpoint2.
                for (var entry : electric.observedParts().entrySet()) {
                    var part = entry.getValue();
                    if (worldNetworks.getPart(entry.getKey()) != part)
                        continue;
                    rememberRemovedPart(server, part.persistentOwnerId);
                    if (part.owner != null) {
                        var endpoint = part.getEndpoint1() instanceof BlockWireEndpoint blockEndpoint
                                && blockEndpoint.getPos().equals(pos) ? part.getEndpoint1() : part.getEndpoint2();
                        part.owner.endpointRemoved(endpoint);
                    } else {
                        part.remove();
                    }
                }
                // Wire ids riding each node are remembered before breakConnections runs;
                // CapturedEndpoint hands over the observed node directly, so no block lookup is
                // needed.
                for (var entry : nodes.entrySet()) {
                    var endpoint = new CapturedEndpoint(pos, entry.getKey(), entry.getValue());
                    var riders = worldNetworks.findConnectedWires(endpoint);
                    if (riders != null)
                        for (var part : List.copyOf(riders))
                            rememberRemovedPart(server, part.persistentOwnerId);
                }
                electric.behaviour().breakConnections();
                // A node registered as the global external node for this endpoint goes to
                // nodeHolderRemoved; any other node has its riding wires killed or removed and
                // island discovery scheduled on its network before the node itself is removed.
                for (var entry : nodes.entrySet()) {
                    var owned = new BlockWireEndpoint(pos, entry.getKey());
                    var node = entry.getValue();
                    if (worldNetworks.globalExternalNodes.get(owned) == node) {
                        worldNetworks.nodeHolderRemoved(node);
                        continue;
                    }
                    var captured = new CapturedEndpoint(pos, entry.getKey(), node);
                    var riders = worldNetworks.findConnectedWires(captured);
                    if (riders != null)
                        for (var part : riders)
                            if (part.owner != null)
                                part.owner.kill();
                            else
                                part.remove();
                    worldNetworks.scheduleIslandDiscovery(node.getNetwork());
                    node.remove();
                }
            }
            // Cee wires are retired first, so connections they held are gone before each native
            // node in the identity history is checked; a node is removed only if it exists, has no
            // connections, and no electrical block now occupies the position.
            var infrastructure = InfrastructureSavedData.load(server);
            retireCeeWires(server, electric.observedCeeWires());
            for (int nativeId : terminalIdentities.keySet()) {
                var infrastructureNode = new InWorldNode(nativeId, pos);
                var nodeData = infrastructure.getNodeData(infrastructureNode);
                if (nodeData == null || !infrastructure.getConnections(nodeData).isEmpty()
                        || hasElectricalReplacement(server, pos))
                    continue;
                infrastructure.removeNode(infrastructureNode);
            }
            identities.forget(electric.persistentOwner());
        }
        // Runs even when nothing was cached, so removal always clears the position's diagnostic.
        cache.apiFailures().remove(pos);
    }

    /**
     * Only saved owners in loaded chunks without a live holder are checked here; positions with a
     * holder are handled by refreshPosition. A recorded registry key that differs from the current
     * block queues removal of all the owner's saved wires.
     */
    private static void queueReplacedSavedOwners(ServerLevel level) {
        var identities = ApiTerminalIdentities.get(level);
        for (var owner : identities.owners()) {
            var pos = owner.position();
            if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null
                    || existing(level, pos) != null)
                continue;
            var current = BuiltInRegistries.BLOCK.getKey(Terminals.loadedState(level, pos).getBlock()).toString();
            if (!owner.block().equals(current))
                identities.queueRemoval(owner, identities.pgWires(owner), identities.ceeWires(owner));
        }
    }

    /**
     * Each queued removal waits until its position is ready; then the matching live holder is
     * removed, circuits are retired, wires are torn down, and the owner is forgotten and its
     * removal marked finished.
     */
    private static void retirePending(ServerLevel level) {
        var identities = ApiTerminalIdentities.get(level);
        for (var entry : identities.pendingRemovals().entrySet()) {
            var owner = entry.getKey();
            var pos = owner.position();
            if (!ready(level, pos))
                continue;
            var electric = existing(level, pos);
            if (electric != null && electric.persistentOwner().equals(owner))
                remove(level, pos);
            ApiCircuits.retireOwner(level, pos, owner.provider(), owner.slot());
            var worldNetworks = GlobalElectricNetworks.getWorldNetworks(level);
            // Each id is recorded as removed even when the part no longer exists in the world
            // networks.
            for (var id : entry.getValue().pgWires()) {
                rememberRemovedPart(level, id);
                var part = worldNetworks.getPart(id);
                if (part == null)
                    continue;
                if (part.owner != null) {
                    var endpoint = part.getEndpoint1() instanceof BlockWireEndpoint blockEndpoint
                            && blockEndpoint.getPos().equals(pos) ? part.getEndpoint1() : part.getEndpoint2();
                    part.owner.endpointRemoved(endpoint);
                } else {
                    part.remove();
                }
            }
            retireCeeWires(level, entry.getValue().ceeWires());
            identities.forget(owner);
            identities.finishRemoval(owner);
        }
    }

    /**
     * Only SimpleId and ComplexId carry an id to record; other part id kinds are ignored.
     */
    private static void rememberRemovedPart(ServerLevel level, WorldNetworks.PartId partId) {
        if (partId instanceof WorldNetworks.SimpleId simple)
            RemovedWires.get(level).remember(simple.id());
        else if (partId instanceof WorldNetworks.ComplexId complex)
            RemovedWires.get(level).remember(complex.id());
    }

    /**
     * An empty set returns before any saved data is loaded; each UUID is mapped to its current
     * connection, which is removed and dropped only if the infrastructure still holds data for it.
     */
    private static void retireCeeWires(ServerLevel level, Set<UUID> identities) {
        if (identities.isEmpty())
            return;
        var registry = ApiCeeWireIdentities.get(level);
        var infrastructure = InfrastructureSavedData.load(level);
        for (var identity : identities) {
            registry.currentConnection(identity).ifPresent(connection -> {
                if (infrastructure.getConnectionData(connection) != null)
                    infrastructure.removeAndDropConnection(connection);
            });
        }
    }

    /**
     * A replacement is a native PG node, an ElectricalDeviceBlock, or any block registered with an
     * API provider.
     */
    private static boolean hasElectricalReplacement(ServerLevel level, BlockPos pos) {
        var block = Terminals.loadedState(level, pos).getBlock();
        return Terminals.nativePg(level, pos) != null
                || block instanceof ElectricalDeviceBlock
                || ElectricalProviders.registeredBlocks().contains(block);
    }

    /**
     * Block endpoint that returns a fixed node instead of resolving one from the level, so wires
     * on a holder's observed nodes can be found while that holder is being torn down.
     */
    private static final class CapturedEndpoint extends BlockWireEndpoint {
        private final OwnedFloatingNode node;

        CapturedEndpoint(BlockPos pos, int id, OwnedFloatingNode node) {
            super(pos, id);
            this.node = node;
        }

        @Override
        public OwnedFloatingNode getNode(Level level) {
            return node;
        }
    }
}
