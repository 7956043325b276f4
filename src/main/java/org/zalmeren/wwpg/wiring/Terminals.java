/*
 * Routes each position to one terminal system in a fixed priority: native PG, then a cached CEE
 * adapter, then a provider-claimed API device. electric serves PG's IElectric lookups and
 * pgCompatible serves CEE spools, which never get a CEE adapter. ensurePgNode, removePgNodes and
 * refreshPgNodes mirror PG and API terminals into CEE's InfrastructureSavedData: they add a
 * missing node, drop nodes with their wires, and move or drop nodes when terminals change. Every
 * lookup here reads only loaded chunks.
 */
package org.zalmeren.wwpg.wiring;

import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.zalmeren.wwpg.api.Terminal;
import org.zalmeren.wwpg.api.neoforge.ElectricalProviders;
import org.zalmeren.wwpg.extension.ApiElectric;
import org.zalmeren.wwpg.extension.ApiTerminals;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.base.ITerminalPlacement;

/**
 * Decides which terminal system owns a block: native PG, a CEE device exposed to PG wires, or an
 * API device. It also keeps CEE's infrastructure nodes for PG and API terminals in step. CEE's
 * {@code InWorldNode(id, pos)} is the same terminal as PG's {@code BlockWireEndpoint(pos, id)}.
 */
public final class Terminals {
    private Terminals() {
    }

    /** The block state at the position, or air when its chunk is not loaded. Never loads a chunk. */
    public static BlockState loadedState(Level level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            // getChunkNow returns only fully loaded chunks, so a server lookup never loads or
            // generates a chunk.
            LevelChunk chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
        }
        // Other levels check hasChunkAt before reading, so unloaded positions read as air there
        // too.
        return level.hasChunkAt(pos) ? level.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    /**
     * Uses the same loaded test as loadedState, so callers can return null before inspecting a
     * block entity or state.
     */
    private static boolean loaded(Level level, BlockPos pos) {
        return level instanceof ServerLevel server
                ? server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null
                : level.hasChunkAt(pos);
    }

    /**
     * The block's own PG terminals: its block entity when that is an IElectric, else its block.
     * Null in unloaded chunks. This never goes through IElectric.getAt, which resolves to
     * {@link #electric}.
     */
    public static IElectric nativePg(Level level, BlockPos pos) {
        if (level == null || pos == null || !loaded(level, pos))
            return null;
        // The block entity is asked first, so terminals on a block entity win over a block class
        // that also implements IElectric.
        BlockEntity entity = ApiTerminals.loadedBlockEntity(level, pos);
        if (entity instanceof IElectric electric)
            return electric;
        return loadedState(level, pos).getBlock() instanceof IElectric electric ? electric : null;
    }

    /**
     * The PG adapter of a loaded CEE device block that has no native PG terminals, kept per level
     * while the same block stays at the position.
     */
    public static CeeElectric cee(Level level, BlockPos pos) {
        if (level == null || pos == null || !loaded(level, pos))
            return null;
        // The cache is a plain map, so calls off the server thread get no adapter and never touch
        // it, as for API holders.
        if (level instanceof ServerLevel server && !server.getServer().isSameThread())
            return null;
        var cache = TerminalCache.get(level);
        // A level without a terminal cache gets no adapter.
        if (cache == null)
            return null;
        Block block = loadedState(level, pos).getBlock();
        // A CEE block that also has native PG terminals is left to PG. In both null cases any
        // stale adapter for the position is evicted.
        if (!(block instanceof ElectricalDeviceBlock<?> device) || nativePg(level, pos) != null) {
            cache.cee().remove(pos);
            return null;
        }
        CeeElectric electric = cache.cee().get(pos);
        // An adapter built for another device block, for example after one CEE device replaced
        // another, is rebuilt rather than reused.
        if (electric == null || electric.block() != device) {
            electric = new CeeElectric(level, pos, device);
            // Keys are stored immutable so a mutable position passed in cannot later change the
            // map entry.
            cache.cee().put(pos.immutable(), electric);
        }
        return electric;
    }

    /** Answers IElectric.getAt: native PG first, then a CEE device, then an API device. */
    public static IElectric electric(Level level, BlockPos pos) {
        if (level == null || pos == null)
            return null;
        IElectric nativePg = nativePg(level, pos);
        if (nativePg != null)
            return nativePg;
        // Asked for every position, so an adapter whose device block is gone leaves the cache.
        CeeElectric cee = cee(level, pos);
        if (cee != null)
            return cee;
        Block block = loadedState(level, pos).getBlock();
        // A CEE device that got no adapter above, because the call was off the server thread or
        // there was no cache, is not offered as an API device either.
        if (block instanceof ElectricalDeviceBlock)
            return null;
        // Only blocks that some provider claimed get API terminals.
        return ElectricalProviders.owner(block).isPresent() ? ApiTerminals.get(level, pos) : null;
    }

    /** The PG or API terminals at the position that a CEE wire spool may attach to, or null. */
    public static IElectric pgCompatible(Level level, BlockPos pos) {
        if (level == null || pos == null)
            return null;
        IElectric nativePg = nativePg(level, pos);
        if (nativePg != null)
            return nativePg;
        // CEE devices are left to CEE's own spool handling.
        Block block = loadedState(level, pos).getBlock();
        // Unlike electric, this never returns a CEE adapter, and unclaimed blocks give null.
        if (block instanceof ElectricalDeviceBlock || ElectricalProviders.owner(block).isEmpty())
            return null;
        return ApiTerminals.get(level, pos);
    }

    /**
     * The PG or API terminal whose origin is nearest to the click, as a CEE node, or null when
     * none lies within maxDistance. A tie keeps the lower terminal id.
     */
    public static InWorldNode closestPg(Level level, BlockPos pos, Vec3 click, double maxDistance) {
        IElectric electric = pgCompatible(level, pos);
        if (electric == null || click == null)
            return null;
        // Terminal origins are relative to the block corner, so the click is moved into the same
        // frame.
        Vec3 local = click.subtract(corner(pos));
        int best = -1;
        double distance = Double.POSITIVE_INFINITY;
        for (var terminal : origins(electric, loadedState(level, pos)).entrySet()) {
            double candidate = local.distanceToSqr(terminal.getValue());
            // Example: maxDistance 0.5 admits squared distances up to 0.25. With terminals at 0.1
            // and 0.3, the one at 0.1 is chosen.
            if (candidate <= maxDistance * maxDistance && candidate < distance) {
                best = terminal.getKey();
                distance = candidate;
            }
        }
        return best < 0 ? null : new InWorldNode(best, pos.immutable());
    }

    /**
     * Makes sure CEE's infrastructure holds the node when it names a PG or API terminal, so CEE
     * finds it when it reads its node set. Null, detached and CEE-native nodes are left alone.
     */
    public static void ensurePgNode(ServerLevel level, InWorldNode node) {
        if (node == null || node.id() < 0)
            return;
        BlockPos pos = node.sourcePos().immutable();
        IElectric electric = pgCompatible(level, pos);
        if (electric == null)
            return;
        // An id outside the current terminal set, or one without a placement, adds nothing.
        Vec3 origin = origins(electric, loadedState(level, pos)).get(node.id());
        if (origin == null)
            return;
        var infrastructure = InfrastructureSavedData.load(level);
        // The node is rebuilt with the immutable position, so the infrastructure never keys on a
        // position a caller may change.
        var stable = new InWorldNode(node.id(), pos);
        // Checking hasNode first keeps an existing node and its connections in place. A new node's
        // world position is the block corner plus the terminal origin.
        if (!infrastructure.hasNode(stable))
            infrastructure.addNode(stable, world(pos, origin));
    }

    /** Removes the CEE nodes of a removed PG block's terminals, dropping their CEE wires. */
    public static void removePgNodes(ServerLevel level, BlockPos pos) {
        var infrastructure = InfrastructureSavedData.load(level);
        // nodesAt returns a snapshot list, so removing nodes while iterating is allowed.
        for (InWorldNode node : nodesAt(infrastructure, pos))
            remove(infrastructure, node);
    }

    /** Brings the CEE nodes of a rebuilt PG block in line with its terminal set and geometry. */
    public static void refreshPgNodes(ServerLevel level, BlockPos pos) {
        // Only native PG terminals are read here. A block without them leaves CEE's nodes
        // untouched.
        IElectric electric = nativePg(level, pos);
        if (electric == null)
            return;
        // Native PG reports no geometry change, so positions are always rewritten.
        refresh(level, pos, origins(electric, loadedState(level, pos)), true);
    }

    /** The same for an API holder, from its terminal definitions. */
    public static void refreshPgNodes(ServerLevel level, BlockPos pos, ApiElectric electric,
            boolean geometryChanged) {
        Map<Integer, Vec3> origins = new TreeMap<>();
        for (Terminal terminal : electric.terminalDefinitions()) {
            var point = terminal.position();
            // Ids come from the definitions, so ids missing from them lose their nodes below. A
            // repeated id keeps the position of its last definition.
            origins.put(terminal.nativeId(), new Vec3(point.x(), point.y(), point.z()));
        }
        refresh(level, pos, origins, geometryChanged);
    }

    private static void refresh(ServerLevel level, BlockPos pos, Map<Integer, Vec3> origins,
            boolean geometryChanged) {
        var infrastructure = InfrastructureSavedData.load(level);
        // Terminals without a CEE node are not added here; that is ensurePgNode's job.
        for (InWorldNode node : nodesAt(infrastructure, pos)) {
            Vec3 origin = origins.get(node.id());
            // A node whose terminal is gone goes with its wires, as PG wires on a vanished
            // terminal do. The others follow their terminal when it moved.
            if (origin == null)
                remove(infrastructure, node);
            else if (geometryChanged)
                infrastructure.moveNode(node, world(pos, origin));
        }
    }

    /** Terminal origins relative to the block's corner, by id, for ids that have a placement. */
    private static Map<Integer, Vec3> origins(IElectric electric, BlockState state) {
        Map<Integer, Vec3> origins = new TreeMap<>();
        // Ids without a placement are skipped. For a count of 6 with placements at 0, 2 and 5, the
        // map holds exactly those three keys.
        int count = electric.terminalCount();
        for (int id = 0; id < count; id++) {
            ITerminalPlacement placement = electric.terminal(state, id);
            if (placement != null)
                origins.put(id, placement.getOrigin());
        }
        return origins;
    }

    private static Vec3 corner(BlockPos pos) {
        return new Vec3(pos.getX(), pos.getY(), pos.getZ());
    }

    private static Vec3 world(BlockPos pos, Vec3 origin) {
        return corner(pos).add(origin);
    }

    /** Terminal nodes (non-negative ids) held by CEE at this block, as a snapshot. */
    private static List<InWorldNode> nodesAt(InfrastructureSavedData infrastructure, BlockPos pos) {
        // Every node CEE holds is scanned, so the cost grows with the level's whole
        // infrastructure, not with this block.
        return infrastructure.getNodes().stream()
                .filter(node -> node.id() >= 0 && node.sourcePos().equals(pos))
                .toList();
    }

    private static void remove(InfrastructureSavedData infrastructure, InWorldNode node) {
        // The connections are copied because dropping one changes the node's connection list.
        for (InWorldNodeConnection connection : List.copyOf(infrastructure.getConnections(node)))
            if (infrastructure.getConnectionData(connection) != null)
                infrastructure.removeAndDropConnection(connection);
        infrastructure.removeNode(node);
    }
}
