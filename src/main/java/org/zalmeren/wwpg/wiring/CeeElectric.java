/*
 * Adapts one CEE device block at one position to PG's IElectric contract. Every query rebuilds the
 * accessible node map from the current block state, either from CeeStateGeometry's snapshot or by
 * filtering the device's node positions. Terminal counts, placements, hit tests and ray clipping
 * therefore follow state changes without a cache. Terminal nodes come from PG's per-level table of
 * global external nodes, keyed by BlockWireEndpoint. A Holder block entity that is never placed
 * supplies the position and level that ElectricBehaviour needs. Terminals.cee builds these
 * adapters and caches them.
 */
package org.zalmeren.wwpg.wiring;

import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.zalmeren.wwpg.experimental.CeeStateGeometry;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.base.ITerminalPlacement;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;

/**
 * Exposes the accessible nodes of a CEE device block as PG terminals, so PG wires attach to CEE
 * node {@code InWorldNode(id, pos)} through the PG node of {@code BlockWireEndpoint(pos, id)}.
 */
public final class CeeElectric implements IElectric {
    /**
     * register must attach this deferred register to a bus before HOLDER_TYPE.get() is called.
     * That call happens as soon as the first adapter builds its Holder.
     */
    private static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE,
            "wwpg");
    /**
     * Like the API terminal holder, this type lists only air and its holders are never placed:
     * they only give NodeBehaviour a position and a level.
     */
    private static final Supplier<BlockEntityType<Holder>> HOLDER_TYPE = TYPES.register(
            "cee_terminal_holder",
            () -> BlockEntityType.Builder.of(Holder::new, Blocks.AIR).build(null));
    /** A click within this distance (in blocks) of a node's position picks the node. */
    private static final double NODE_HIT_RADIUS = 0.25;

    private final Level level;
    private final BlockPos pos;
    private final Block block;
    private final NodeBehaviour behaviour;

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    CeeElectric(Level level, BlockPos pos, ElectricalDeviceBlock<?> block) {
        this.level = level;
        // The position is stored immutable, so a caller's mutable cursor cannot later move the
        // adapter.
        this.pos = pos.immutable();
        this.block = block;
        // The holder never enters the world. Its state is plain air and its level is set by hand,
        // since only the position and level are used.
        Holder holder = new Holder(this.pos, Blocks.AIR.defaultBlockState());
        holder.setLevel(level);
        this.behaviour = new NodeBehaviour(holder);
    }

    /** The device block this adapter was built for; a different block at the position needs a new adapter. */
    Block block() {
        return block;
    }

    /**
     * Accessible node ids of the device in this state, with their positions relative to the
     * block's corner, in ascending id order. Empty once the block is no longer this device.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<Integer, Vec3> nodes(BlockState state) {
        // A state of another block (stale or passed by mistake) is replaced by the loaded one.
        if (state == null || state.getBlock() != block)
            state = Terminals.loadedState(level, pos);
        // This rejects both a non-CEE block and a different CEE device now at the position, and
        // either case yields no nodes.
        if (!(state.getBlock() instanceof ElectricalDeviceBlock device) || device != block)
            return Map.of();
        // Same rule as NativeApiReadings: the per-state snapshot when the block qualifies, else
        // every node position filtered by accessibility.
        CeeStateGeometry.Snapshot snapshot = CeeStateGeometry.snapshot(device, level, pos, state);
        // When the state does not qualify, snapshot returns null and every node position of the
        // state is filtered one at a time.
        if (snapshot != null)
            return snapshot.positions();
        // A TreeMap keeps ids ascending, which the tie rules of terminalIndexAt and clip depend
        // on.
        Map<Integer, Vec3> accessible = new TreeMap<>();
        for (Map.Entry<Integer, Vec3> node : ((Map<Integer, Vec3>) device.getNodePositions(level, pos, state)).entrySet())
            if (device.isNodeAccessible(level, pos, state, node.getKey()))
                accessible.put(node.getKey(), node.getValue());
        return accessible;
    }

    @Override
    public int terminalCount() {
        // As for API devices, this is the highest node id plus one. Ids in the gaps have no
        // placement.
        return nodes(null).keySet().stream().mapToInt(id -> id + 1).max().orElse(0);
    }

    @Override
    public ITerminalPlacement terminal(BlockState state, int nativeId) {
        // nodes(state) swaps a null or foreign state for the loaded one, so an unknown id and an
        // absent device both give null.
        Vec3 origin = nodes(state).get(nativeId);
        if (origin == null)
            return null;
        return new ITerminalPlacement() {
            @Override
            public boolean check(Vec3 p) {
                // Distances are compared squared, against 0.25² = 0.0625. A point 0.2 blocks from
                // the origin (0.04) passes, and one 0.3 away (0.09) does not.
                return p.distanceToSqr(origin) <= NODE_HIT_RADIUS * NODE_HIT_RADIUS;
            }

            @Override
            public Vec3 getOrigin() {
                return origin;
            }
        };
    }

    @Override
    public int terminalIndexAt(BlockState state, Vec3 point) {
        int best = -1;
        double distance = Double.POSITIVE_INFINITY;
        // The nearest node whose hit sphere holds the point wins; ascending ids and a strict
        // comparison keep the lower id on a tie. -1 when nothing matches.
        for (Map.Entry<Integer, Vec3> node : nodes(state).entrySet()) {
            double candidate = point.distanceToSqr(node.getValue());
            // Example: node 1 at squared distance 0.05 and node 3 at 0.02 gives 3. Two nodes both
            // at 0.05 keep node 1.
            if (candidate <= NODE_HIT_RADIUS * NODE_HIT_RADIUS && candidate < distance) {
                best = node.getKey();
                distance = candidate;
            }
        }
        return best;
    }

    /**
     * The accessible node nearest to {@code from} whose hit sphere the segment passes through, as a hit on this
     * block at the segment's point nearest that node (on the segment, and close enough to the node that a click
     * there lands on that terminal), on the face the segment enters by; null when the segment passes no node.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to) {
        Vec3 direction = to.subtract(from);
        double length = direction.lengthSqr();
        // The negated test also rejects NaN, which fails every comparison. A zero-length or
        // non-finite segment has no direction to project onto.
        if (!(length > 0) || !Double.isFinite(length))
            return null;
        // Node positions are relative to the block corner, so each is moved to world space before
        // it is compared with the segment.
        Vec3 corner = Vec3.atLowerCornerOf(pos);
        Vec3 best = null;
        double bestAlong = Double.POSITIVE_INFINITY;
        // Ascending ids and a strict comparison keep the lower id when two nodes are as near.
        for (Vec3 local : nodes(null).values()) {
            Vec3 node = corner.add(local);
            // along is the node's projection onto the segment as a fraction of its length, clamped
            // to [0, 1] so the tested point stays on the segment. Example: a segment from (0,0,0)
            // to (2,0,0) and a node at (3,0.1,0) give 1.5, clamped to 1. The point is then
            // (2,0,0), too far from the node.
            double along = Math.max(0.0, Math.min(1.0, node.subtract(from).dot(direction) / length));
            Vec3 point = from.add(direction.scale(along));
            // Among the nodes the segment passes within the hit radius, the one reached earliest
            // along the segment wins.
            if (point.distanceToSqr(node) <= NODE_HIT_RADIUS * NODE_HIT_RADIUS && along < bestAlong) {
                best = point;
                bestAlong = along;
            }
        }
        // The hit's location is the segment point, not the node itself, and the hit is marked as
        // not inside the block.
        return best == null ? null : new BlockHitResult(best, entryFace(direction), pos, false);
    }

    /** The block face a segment going this way enters by: the one facing back along its largest component. */
    private static Direction entryFace(Vec3 direction) {
        double x = Math.abs(direction.x), y = Math.abs(direction.y), z = Math.abs(direction.z);
        // Ties favour x, then y. Example: direction (1, 0.5, -2) has its largest component on z
        // and negative, so it enters by the SOUTH face.
        if (x >= y && x >= z)
            return direction.x > 0 ? Direction.WEST : Direction.EAST;
        if (y >= z)
            return direction.y > 0 ? Direction.DOWN : Direction.UP;
        return direction.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    @Override
    public ElectricBehaviour getBehaviour(Level world, BlockPos queriedPos, BlockState state) {
        return behaviour;
    }

    // onWire is PG's default: CEE terminals take every PG wire family, without the restrictions
    // of PG's own light devices.

    private final class NodeBehaviour extends ElectricBehaviour {
        NodeBehaviour(Holder holder) {
            super(holder, false);
        }

        @Override
        public OwnedFloatingNode getTerminal(int nativeId) {
            // Ids that are not accessible now get no node, so nothing attaches to a hidden or
            // vanished node.
            if (!hasTerminal(nativeId))
                return null;
            // The LevelAccessor overload is tried first, and the Level overload serves only when
            // that one yields null.
            var networks = GlobalElectricNetworks.getWorldNetworks((LevelAccessor) level);
            if (networks == null)
                networks = GlobalElectricNetworks.getWorldNetworks(level);
            // The shared external node of BlockWireEndpoint(pos, id) is the same terminal as CEE's
            // InWorldNode(id, pos), so both mods' wires meet on it.
            return networks.globalExternalNodes.computeIfAbsent(new BlockWireEndpoint(pos, nativeId),
                    OwnedFloatingNode::new);
        }

        public boolean hasTerminal(int terminal) {
            return nodes(null).containsKey(terminal);
        }

        public List<OwnedFloatingNode> getExternalNodes() {
            // Returns one node per accessible id in ascending order. Ids not seen before get new
            // table entries on the way.
            return nodes(null).keySet().stream().map(this::getTerminal).toList();
        }

        public void joinNetwork(ElectricalNetwork network, int terminal) {
            var node = getTerminal(terminal);
            // A node already in this network needs nothing. A free node is added directly, and a
            // node in another network has that network merged through network.merge.
            if (node == null || node.getNetwork() == network)
                return;
            if (node.getNetwork() == null)
                network.addNode(node);
            else
                network.merge(node.getNetwork());
        }
    }

    /** Has no behaviours and an empty circuit; it only gives NodeBehaviour a position and a level. */
    private static final class Holder extends SmartBlockEntity implements IElectricEntity {
        Holder(BlockPos pos, BlockState state) {
            super(HOLDER_TYPE.get(), pos, state);
        }

        public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        }

        public void buildCircuit(CircuitBuilder builder) {
        }
    }
}
