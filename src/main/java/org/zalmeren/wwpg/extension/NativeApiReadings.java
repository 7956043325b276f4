/*
 * Records, for each server level, the voltage of every wire terminal at each solver substep so
 * that API callers can read one terminal or the voltage between two terminals for the tick just
 * solved. prepare swaps the frame maps and snapshots each block wire endpoint into a Frame keyed
 * by position and terminal id, and it groups networks under shared electrical references. after
 * appends one sample per network substep, invalidate and defer mark a network's frames
 * unavailable, and finish seals the tick. Reads pass through check, which rejects stale or changed
 * frames, and summarize the accepted samples lazily. Terminals inside a transmission line are
 * interpolated between the line's end voltages.
 */
package org.zalmeren.wwpg.extension;

import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.MeasurementStatus;
import org.zalmeren.wwpg.api.NodeResult;
import org.zalmeren.wwpg.api.TickContext;
import org.zalmeren.wwpg.api.VoltageMeasurement;
import org.zalmeren.wwpg.bridge.Bridges;
import org.zalmeren.wwpg.bridge.RestorationCoordinator;
import org.zalmeren.wwpg.bridge.WorldBridge;
import org.zalmeren.wwpg.experimental.CeeStateGeometry;
import org.zalmeren.wwpg.wiring.LineVoltages;
import org.zalmeren.wwpg.wiring.Terminals;
import org.patryk3211.powergrid.collections.ModdedConfigs;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.ElectricBlock;
import org.patryk3211.powergrid.electricity.base.ElectricBlockEntity;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.base.ITerminalPlacement;
import org.patryk3211.powergrid.electricity.deviceconnector.BridgeElectricBehaviour;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlock;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLine;
import org.patryk3211.powergrid.electricity.transformer.TransformerMediumBlock;
import org.patryk3211.powergrid.electricity.transformer.TransformerMediumBlockEntity;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;

public final class NativeApiReadings {
    /**
     * One recorder per level, compared by identity. An entry stays across ticks until unload or
     * clear, and prepare replaces it when the level's WorldNetworks instance changes.
     */
    private static final Map<ServerLevel, NativeApiReadings> WORLDS = new IdentityHashMap<>();
    /**
     * Sentinel reference: every network the bridge reports as physically grounded maps to this one
     * object, so grounded networks compare equal as references without being united.
     */
    private static final Object EARTH_REFERENCE = new Object();

    /**
     * Caches per class whether terminal ids depend only on the block state. The answer is true
     * only for classes under the power-grid package prefix that inherit terminalCount and terminal
     * from ElectricBlock and terminalIndexAt from IElectric. nativeTerminalIds relies on it to
     * share one id set per BlockState within a snapshot.
     */
    private static final ClassValue<Boolean> STATE_ONLY_TERMINALS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            if (!type.getName().startsWith("org.patryk3211.powergrid.")) {
                return false;
            }
            try {
                return type.getMethod("terminalCount").getDeclaringClass() == ElectricBlock.class
                        && type.getMethod("terminal", BlockState.class, int.class).getDeclaringClass()
                                == ElectricBlock.class
                        && type.getMethod("terminalIndexAt", BlockState.class, Vec3.class).getDeclaringClass()
                                == IElectric.class;
            } catch (ReflectiveOperationException | SecurityException ignored) {
                // A class whose methods cannot be looked up counts as not state-only, so its ids
                // are read per position.
                return false;
            }
        }
    };

    private final ServerLevel level;
    private final WorldNetworks world;
    /**
     * The substep count in this context sizes every Frame's values array, and finish uses it to
     * decide whether a frame is complete.
     */
    private TickContext context;
    /**
     * Holds the server tick seen at prepare; check refuses reads once the server's tick count
     * moves past it.
     */
    private int serverTick;
    private Map<Key, Frame> frames = new HashMap<>();
    /**
     * Last tick's frames, kept so snapshot can reuse a Frame and its array when node, anchor,
     * block and substep count all still match.
     */
    private Map<Key, Frame> previousFrames = new HashMap<>();
    /**
     * Caches the Owner per position within one snapshot, because several endpoints can share one
     * block.
     */
    private final Map<BlockPos, Owner> owners = new HashMap<>();
    private final Map<ElectricalNetwork, NetworkSamples> networks = new IdentityHashMap<>();
    /**
     * Base reference of each network before any uniting: EARTH_REFERENCE for a grounded network,
     * otherwise the network itself.
     */
    private final Map<ElectricalNetwork, Object> references = new IdentityHashMap<>();
    private ReferenceGroups referenceGroups = new ReferenceGroups();
    private final Map<TransmissionLine, LineFrame> lines = new IdentityHashMap<>();
    /**
     * Set by finish and cleared by prepare and abortFrame; after ignores calls while it is set,
     * and check rejects reads until it is set.
     */
    private boolean finished;

    private NativeApiReadings(ServerLevel level, TickContext context) {
        this.level = level;
        this.context = context;
        this.serverTick = level.getServer().getTickCount();
        this.world = GlobalElectricNetworks.getWorldNetworks(level);
    }

    /**
     * Must run before the tick's solve substeps, because after, invalidate, defer and finish all
     * look up the recorder stored here.
     */
    public static void prepare(ServerLevel level, TickContext context) {
        NativeApiReadings recorder = WORLDS.get(level);
        // A different WorldNetworks object for the same level means the old frames point at
        // discarded nodes, so the recorder is rebuilt instead of reused.
        if (recorder == null || recorder.world != GlobalElectricNetworks.getWorldNetworks(level)) {
            recorder = new NativeApiReadings(level, context);
            WORLDS.put(level, recorder);
        } else {
            recorder.context = context;
            recorder.serverTick = level.getServer().getTickCount();
            // Swaps the maps rather than allocating: this tick's frames become the reuse pool, and
            // the older map is emptied to collect the new frames.
            Map<Key, Frame> scratch = recorder.previousFrames;
            recorder.previousFrames = recorder.frames;
            recorder.frames = scratch;
            recorder.frames.clear();
            recorder.owners.clear();
            recorder.networks.clear();
            recorder.references.clear();
            recorder.lines.clear();
            // A fresh ReferenceGroups keeps last tick's unions from carrying into this tick.
            recorder.referenceGroups = new ReferenceGroups();
            recorder.finished = false;
        }
        // With no world networks nothing is snapshotted, so every read finds no frame here.
        if (recorder.world != null) recorder.snapshot(recorder.previousFrames);
    }

    /**
     * Builds one Frame per block wire endpoint and routes it to a network's direct list or to a
     * transmission line's frame list, or leaves it in neither with an unavailable status.
     */
    private void snapshot(Map<Key, Frame> previous) {
        // Per-snapshot id sets for state-only classes, keyed by BlockState identity.
        Map<BlockState, IntSet> nativeTerminals = new IdentityHashMap<>();
        WorldBridge bridge = Bridges.get(level);
        Set<ElectricalNetwork> grounded = bridge.physicalReferenceNetworks(world.subnetworks);
        for (ElectricalNetwork network : world.subnetworks) {
            references.put(network, grounded.contains(network) ? EARTH_REFERENCE : network);
        }

        // Lines are united before any frame takes its reference, so terminals at either end of a
        // line and those in its middle resolve to the same root.
        for (TransmissionLine line : world.transmissionLines.values()) {
            ElectricalNetwork first = line.getNode1().getNetwork();
            ElectricalNetwork second = line.getNode2().getNetwork();
            if (first != null && second != null) unite(first, second);
        }

        // Iterates a copy, so changes to the live map during this pass do not affect the loop.
        for (Map.Entry<IWireEndpoint, OwnedFloatingNode> entry :
                List.copyOf(world.globalExternalNodes.entrySet())) {
            if (!(entry.getKey() instanceof BlockWireEndpoint endpoint)) continue;
            Owner owner;
            try {
                // Owner resolution can throw from block or extension code. A failure is recorded
                // as an ISOLATED frame named after the exception class, and the rest of the
                // snapshot continues.
                owner = owners.computeIfAbsent(endpoint.getPos(),
                        pos -> owner(pos, nativeTerminals));
            } catch (RuntimeException | LinkageError geometryFailure) {
                BlockState state = Terminals.loadedState(level, endpoint.getPos());
                BlockEntity entity = ApiTerminals.loadedBlockEntity(level, endpoint.getPos());
                Frame invalid = new Frame(new Key(endpoint.getPos(), endpoint.getTerminal()), entry.getValue(),
                        state.getBlock(), entity == null ? state.getBlock() : entity, context.substeps());
                invalid.unavailable(MeasurementStatus.ISOLATED,
                        "Terminal geometry is invalid: " + geometryFailure.getClass().getSimpleName());
                frames.put(invalid.key, invalid);
                continue;
            }
            // A null owner (chunk not ticking, entities not loaded, block entity missing) stores
            // no frame, so reads of that terminal find nothing here.
            if (owner == null) continue;
            BlockState state = owner.state;
            // The anchor is the block entity when present, otherwise the block; check compares it
            // by identity to spot a replaced owner.
            Object anchor = owner.entity == null ? state.getBlock() : owner.entity;
            Key key = new Key(endpoint.getPos(), endpoint.getTerminal());
            Frame frame = previous.get(key);
            // A frame is reused only when everything matches. For example, a change from 4 to 8
            // substeps forces a new Frame with an 8-element array.
            if (frame == null || frame.node != entry.getValue() || frame.anchor != anchor
                    || frame.block != state.getBlock() || frame.values.length != context.substeps()) {
                frame = new Frame(key, entry.getValue(), state.getBlock(), anchor, context.substeps());
            } else {
                frame.reset();
            }
            // The frame is stored before validation, so a rejected terminal still reports its
            // specific status.
            frames.put(frame.key, frame);
            try {
            // Ownership is tested in order: native power-grid terminal, then CEE device terminal,
            // then extension terminal.
            if (owner.nativeIds != null) {
                // A terminal missing from the state-derived id set is still accepted when the
                // entity's plain ElectricBehaviour maps it to this exact node.
                if (!owner.nativeIds.contains(endpoint.getTerminal())
                        && !ownsNativeTerminal(owner, endpoint, frame.node)) {
                    frame.unavailable(MeasurementStatus.NOT_READY, "Native terminal is unavailable");
                    continue;
                }
            } else if (owner.ceeIds != null) {
                if (!owner.ceeIds.contains(endpoint.getTerminal())) {
                    frame.unavailable(MeasurementStatus.NOT_READY, "CEE terminal is unavailable");
                    continue;
                }
                Optional<String> isolation = bridge.isolatedTerminalReason(
                        endpoint.getPos(), endpoint.getTerminal());
                if (isolation.isPresent()) {
                    frame.unavailable(MeasurementStatus.ISOLATED, isolation.get());
                    continue;
                }
            } else if (!ownsNativeTerminal(owner, endpoint, frame.node)) {
                ApiElectric api = owner.api;
                if (api == null || api.ownerChanged()
                        || api.terminalDefinition(endpoint.getTerminal()) == null) {
                    frame.unavailable(MeasurementStatus.NOT_READY, "Extension terminal is unavailable");
                    continue;
                }
                // Extension frames are checked again at read time against the extension circuit
                // results.
                frame.extension = true;
            }
            ElectricalNetwork network = frame.node.getNetwork();
            if (RestorationCoordinator.paused(network)) {
                frame.unavailable(MeasurementStatus.NOT_READY, "Circuit is restoring its chunks and wires");
                continue;
            }
            // A node with its own network is sampled directly from its voltage in after.
            if (network != null) {
                frame.reference = reference(network);
                samples(network).direct.add(frame);
                continue;
            }
            // A node without a network is accepted only as an interior node of a transmission line
            // whose two ends both have networks.
            TransmissionLine line = world.findLineMiddle(frame.node);
            if (line == null || line.getNode1().getNetwork() == null
                    || line.getNode2().getNetwork() == null) {
                frame.unavailable(MeasurementStatus.NOT_READY, "Terminal is not in a prepared circuit");
                continue;
            }
            ElectricalNetwork first = line.getNode1().getNetwork();
            ElectricalNetwork second = line.getNode2().getNetwork();
            // One LineFrame per line is shared by all its interior terminals, so the fraction map
            // is computed once per line per tick.
            LineFrame lineFrame = lines.get(line);
            if (lineFrame == null) {
                lineFrame = new LineFrame(line, samples(first), samples(second));
                lines.put(line, lineFrame);
            }
            // The fraction runs from node1 at 0.0 to node2 at 1.0, and a node missing from the map
            // takes 1.0. For example, fraction 0.25 between ends at 240 and 200 reads 240·0.75 +
            // 200·0.25 = 230.
            frame.fraction = lineFrame.fractions.getOrDefault(frame.node, 1.0);
            if (RestorationCoordinator.paused(first) || RestorationCoordinator.paused(second)) {
                frame.unavailable(MeasurementStatus.NOT_READY,
                        "Circuit is restoring its chunks and wires");
                continue;
            }
            // The first end's reference is enough, since the line's two end networks were already
            // united.
            frame.reference = reference(first);
            // The line registers with its end networks only on its first frame, and only once when
            // both ends share one network.
            if (lineFrame.frames.isEmpty()) {
                lineFrame.first.lines.add(lineFrame);
                if (lineFrame.second != lineFrame.first) lineFrame.second.lines.add(lineFrame);
            }
            lineFrame.frames.add(frame);
            } catch (RuntimeException | LinkageError geometryFailure) {
                frame.unavailable(MeasurementStatus.ISOLATED,
                        "Terminal geometry is invalid: " + geometryFailure.getClass().getSimpleName());
            }
        }
    }

    /**
     * Creates the per-network record on first use; after, invalidate and defer can create one for
     * a network with no frames.
     */
    private NetworkSamples samples(ElectricalNetwork network) {
        return networks.computeIfAbsent(network, NetworkSamples::new);
    }

    private record Owner(BlockState state, BlockEntity entity, IntSet nativeIds, IntSet ceeIds,
            ApiElectric api) {}

    /**
     * Native ownership requires the entity's behaviour to be exactly ElectricBehaviour, not a
     * subclass, and to map this terminal id to the same node object.
     */
    private static boolean ownsNativeTerminal(Owner owner, BlockWireEndpoint endpoint,
            OwnedFloatingNode node) {
        if (!(owner.entity instanceof ElectricBlockEntity entity)) return false;
        ElectricBehaviour behaviour = entity.getElectricBehaviour();
        return behaviour != null && behaviour.getClass() == ElectricBehaviour.class
                && behaviour.hasTerminal(endpoint.getTerminal())
                && behaviour.getTerminal(endpoint.getTerminal()) == node;
    }

    private Owner owner(BlockPos pos, Map<BlockState, IntSet> nativeTerminals) {
        // Shifting by 4 turns block coordinates into chunk coordinates. getChunkNow returns only
        // an already loaded chunk and does not load one.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        long chunkPos = ChunkPos.asLong(pos);
        if (chunk == null || !level.getChunkSource().isPositionTicking(chunkPos)
                || !level.areEntitiesLoaded(chunkPos)) return null;
        BlockState state = chunk.getBlockState(pos);
        // CHECK looks up an existing block entity without creating one.
        BlockEntity entity = chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
        // A state that expects a block entity but has none yields no owner.
        if (state.hasBlockEntity() && entity == null) return null;
        // The block entity takes precedence over the block as the terminal source.
        IElectric nativePg = entity instanceof IElectric electricEntity ? electricEntity
                : state.getBlock() instanceof IElectric electricBlock ? electricBlock : null;
        IntSet nativeIds = null;
        IntSet ceeIds = null;
        if (nativePg != null) {
            nativeIds = nativeTerminalIds(nativePg, state, nativeTerminals);
        } else if (state.getBlock() instanceof ElectricalDeviceBlock<?> cee) {
            ceeIds = ceeTerminalIds(cee, level, pos, state);
        }
        return new Owner(state, entity, nativeIds, ceeIds, ApiTerminals.existing(level, pos));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static IntSet ceeTerminalIds(ElectricalDeviceBlock block, ServerLevel level, BlockPos pos,
            BlockState state) {
        // Ids from a prepared geometry snapshot win; otherwise they come from the node positions
        // that are accessible at this position.
        CeeStateGeometry.Snapshot prepared = CeeStateGeometry.snapshot(block, level, pos, state);
        if (prepared != null) return prepared.nativeIds();

        IntOpenHashSet ids = new IntOpenHashSet();
        for (int id : ((Map<Integer, ?>) block.getNodePositions(level, pos, state)).keySet()) {
            if (block.isNodeAccessible(level, pos, state, id)) ids.add(id);
        }
        return ids;
    }

    private static IntSet nativeTerminalIds(IElectric electric, BlockState state,
            Map<BlockState, IntSet> prepared) {
        // Ids are shared across positions only when the block itself supplies the terminals and
        // its class is state-only; terminals supplied by an entity are read fresh each time.
        if (electric != state.getBlock() || !STATE_ONLY_TERMINALS.get(electric.getClass())) {
            return readNativeTerminalIds(electric, state);
        }
        return prepared.computeIfAbsent(state, key -> readNativeTerminalIds(electric, key));
    }

    /**
     * Maps each local terminal index through its placement origin to the id used by wire
     * endpoints, skipping null placements. A count of zero or less gives an empty set.
     */
    private static IntSet readNativeTerminalIds(IElectric electric, BlockState state) {
        int count = electric.terminalCount();
        IntOpenHashSet ids = new IntOpenHashSet(Math.max(0, count));
        for (int local = 0; local < count; ++local) {
            ITerminalPlacement placement = electric.terminal(state, local);
            if (placement != null) ids.add(electric.terminalIndexAt(state, placement.getOrigin()));
        }
        return ids;
    }

    /**
     * A network absent from the snapshot acts as its own base reference before the root lookup.
     */
    private Object reference(ElectricalNetwork network) {
        return referenceGroups.root(references.getOrDefault(network, network));
    }

    private void unite(ElectricalNetwork first, ElectricalNetwork second) {
        referenceGroups.unite(reference(first), reference(second), EARTH_REFERENCE);
    }

    /**
     * Called once per network per solve substep. The substep index comes from the network's
     * running counter, so calls must arrive once per substep and in order.
     */
    public static void after(ServerLevel level, ElectricalNetwork network) {
        NativeApiReadings recorder = WORLDS.get(level);
        if (recorder == null || recorder.finished) return;
        NetworkSamples samples = recorder.samples(network);
        // Post-increment: the first call records step 0 and leaves steps at 1.
        int step = samples.steps++;
        // A rejected network stays rejected for the rest of the tick, so later converged substeps
        // still fail its frames.
        boolean accepted = network.isConverged() && !samples.rejected;
        for (Frame frame : samples.direct) {
            // A node that moved to another network during the solve no longer belongs to this
            // waveform.
            if (frame.node.getNetwork() != network) {
                frame.unavailable(MeasurementStatus.NOT_READY, "Terminal network changed during solve");
            } else {
                frame.sample(step, frame.node.getVoltage(), accepted);
            }
        }
        for (LineFrame line : samples.lines) {
            int next = line.count;
            // A line is sampled only once both end networks have finished the same substep. For
            // example, after A's step 0 A.steps is 1 but B.steps is 0, so the line is skipped;
            // after B's step 0 both are 1, and sample 0 is taken.
            if (line.first.steps != next + 1 || line.second.steps != next + 1) continue;
            boolean ready = line.first.network.isConverged() && !line.first.rejected
                    && (line.second == line.first
                    || (line.second.network.isConverged() && !line.second.rejected));
            double first = line.line.getNode1().getVoltage();
            double second = line.line.getNode2().getVoltage();
            for (Frame frame : line.frames) {
                // Interpolates linearly between the two end voltages by the terminal's fraction.
                frame.sample(next, first * (1.0 - frame.fraction) + second * frame.fraction, ready);
            }
            ++line.count;
        }
    }

    public static void invalidate(ServerLevel level, ElectricalNetwork network) {
        unavailable(level, network, MeasurementStatus.SOLVE_FAILED,
                "Containing circuit did not produce an accepted solution");
    }

    public static void defer(ServerLevel level, ElectricalNetwork network) {
        unavailable(level, network, MeasurementStatus.NOT_READY,
                "Circuit is restoring its chunks and wires");
    }

    /**
     * Marks the network rejected so its later substeps cannot be accepted, then flags every direct
     * and line frame on it, overwriting any earlier status.
     */
    private static void unavailable(ServerLevel level, ElectricalNetwork network,
            MeasurementStatus status, String detail) {
        NativeApiReadings recorder = WORLDS.get(level);
        if (recorder == null || network == null) return;
        NetworkSamples samples = recorder.samples(network);
        samples.rejected = true;
        for (Frame frame : samples.direct) frame.unavailable(status, detail);
        for (LineFrame line : samples.lines) {
            for (Frame frame : line.frames) frame.unavailable(status, detail);
        }
    }

    /**
     * Frames with no status but fewer samples than the substep count are marked incomplete.
     * Setting finished then allows reads until the server tick changes.
     */
    public static void finish(ServerLevel level) {
        NativeApiReadings recorder = WORLDS.get(level);
        if (recorder == null) return;
        for (Frame frame : recorder.frames.values()) {
            if (frame.status == null && frame.count != recorder.context.substeps()) {
                frame.unavailable(MeasurementStatus.NOT_READY, "Incomplete electrical timestep");
            }
        }
        recorder.finished = true;
    }

    /**
     * Clearing finished blocks reads and lets after record into the same frames again.
     */
    public static void abortFrame(ServerLevel level) {
        NativeApiReadings recorder = WORLDS.get(level);
        if (recorder != null) recorder.finished = false;
    }

    /**
     * Returns VALID with the cached summary only when check finds no problem; otherwise returns
     * the measurement check produced.
     */
    public static VoltageMeasurement readTerminal(ServerLevel level, BlockPos pos, int nativeId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        if (nativeId < 0) throw new IllegalArgumentException("Native terminal ID must be nonnegative");
        NativeApiReadings recorder = WORLDS.get(level);
        // Without a recorder, a fallback context is built, since no recorded one exists.
        if (recorder == null) return unavailable(level, "No current terminal snapshot");
        Frame frame = recorder.frameAt(pos, nativeId);
        VoltageMeasurement invalid = recorder.check(frame);
        return invalid == null
                ? new VoltageMeasurement(recorder.context, MeasurementStatus.VALID, Optional.of(frame.result), "")
                : invalid;
    }

    public static VoltageMeasurement readVoltageBetween(ServerLevel level, BlockPos posA, int idA,
            BlockPos posB, int idB) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(posA, "posA");
        Objects.requireNonNull(posB, "posB");
        if (idA < 0 || idB < 0) throw new IllegalArgumentException("Native terminal IDs must be nonnegative");
        NativeApiReadings recorder = WORLDS.get(level);
        if (recorder == null) return unavailable(level, "No current terminal snapshot");
        Frame first = recorder.frameAt(posA, idA);
        Frame second = recorder.frameAt(posB, idB);
        VoltageMeasurement invalid = recorder.check(first);
        if (invalid != null) return invalid;
        invalid = recorder.check(second);
        if (invalid != null) return invalid;
        // Both terminals must share the same reference root; with no common reference the
        // difference is reported NOT_READY instead of computed.
        if (first.reference != second.reference) {
            return VoltageMeasurement.unavailable(recorder.context, MeasurementStatus.NOT_READY,
                    "Terminals do not share an electrical reference");
        }
        try {
            // difference throws on mismatched lengths or a nonfinite result, and either is
            // reported as SOLVE_FAILED.
            return new VoltageMeasurement(recorder.context, MeasurementStatus.VALID,
                    Optional.of(difference(first.values, second.values)), "");
        } catch (RuntimeException ignored) {
            return VoltageMeasurement.unavailable(recorder.context, MeasurementStatus.SOLVE_FAILED,
                    "Invalid differential voltage samples");
        }
    }

    /**
     * The direct frame is used only when its node's endpoint is not a block endpoint, or is this
     * exact position and id; otherwise the node belongs to another terminal, and lookup goes
     * through the behaviour that owns it.
     */
    private Frame frameAt(BlockPos pos, int nativeId) {
        Frame direct = frames.get(new Key(pos, nativeId));
        if (direct != null && (!(direct.node.endpoint instanceof BlockWireEndpoint endpoint)
                || endpoint.getPos().equals(pos) && endpoint.getTerminal() == nativeId)) {
            return direct;
        }

        // Fall back to the frame of the canonical node owned by the terminal's behaviour.
        try {
            return proxyFrame(pos, nativeId);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Finds the behaviour that owns the terminal, following medium transformer parts to their main
     * controller and device connectors to the block they face. It returns the frame of that node's
     * canonical endpoint only if the frame holds the same node object.
     */
    private Frame proxyFrame(BlockPos pos, int nativeId) {
        if (!ApiTerminals.ready(level, pos) || ApiTerminals.pendingRemoval(level, pos)) return null;
        BlockState state = Terminals.loadedState(level, pos);
        IElectric nativePg = Terminals.nativePg(level, pos);
        if (nativePg == null || !readNativeTerminalIds(nativePg, state).contains(nativeId)) {
            return null;
        }
        if (!(ApiTerminals.loadedBlockEntity(level, pos) instanceof ElectricBlockEntity entity)) {
            return null;
        }
        ElectricBehaviour behaviour = entity.getElectricBehaviour();
        if (behaviour == null && state.getBlock().getClass() == TransformerMediumBlock.class
                && entity instanceof TransformerMediumBlockEntity) {
            int part = state.getValue(TransformerMediumBlock.PART);
            // Only parts 2 and 3 resolve through a controller; any other part yields no frame.
            if (part != 2 && part != 3) return null;
            Direction.Axis axis = state.getValue(TransformerMediumBlock.HORIZONTAL_AXIS);
            // The controller is one block below, and for part 3 also one step in the negative
            // direction along the horizontal axis.
            BlockPos controllerPos = pos.below().relative(axis, part == 3 ? -1 : 0);
            if (!ApiTerminals.ready(level, controllerPos)
                    || ApiTerminals.pendingRemoval(level, controllerPos)
                    || !(ApiTerminals.loadedBlockEntity(level, controllerPos)
                            instanceof TransformerMediumBlockEntity controller)) return null;
            BlockState controllerState = controller.getBlockState();
            // The controller must be the same block, be the main entity and share the axis,
            // otherwise no frame is returned.
            if (controllerState.getBlock() != state.getBlock() || !controller.isMain()
                    || controllerState.getValue(TransformerMediumBlock.HORIZONTAL_AXIS) != axis) {
                return null;
            }
            behaviour = controller.getElectricBehaviour();
        }
        // A connector bridge is followed one hop only; a bridge that leads to another bridge
        // yields nothing.
        if (behaviour instanceof BridgeElectricBehaviour) {
            if (!(state.getBlock() instanceof DeviceConnectorBlock)) return null;
            BlockPos target = pos.relative(state.getValue(DeviceConnectorBlock.FACING));
            if (!ApiTerminals.ready(level, target) || ApiTerminals.pendingRemoval(level, target)
                    || !(ApiTerminals.loadedBlockEntity(level, target)
                            instanceof ElectricBlockEntity main)) return null;
            behaviour = main.getElectricBehaviour();
            if (behaviour instanceof BridgeElectricBehaviour) return null;
        }
        if (behaviour == null || !behaviour.hasTerminal(nativeId)) return null;
        OwnedFloatingNode node = behaviour.getTerminal(nativeId);
        if (node == null || !(node.endpoint instanceof BlockWireEndpoint canonical)) return null;
        Frame frame = frames.get(new Key(canonical.getPos(), canonical.getTerminal()));
        return frame == null || frame.node != node ? null : frame;
    }

    /**
     * Returns null when the frame can be read. That requires a finished snapshot from the current
     * server tick, a ready position with no pending removal, the same block, anchor and node at
     * the key, and for extension frames a VALID extension result.
     */
    private VoltageMeasurement check(Frame frame) {
        if (!finished || serverTick != level.getServer().getTickCount()) {
            return unavailable(level, "No current completed electrical timestep");
        }
        if (frame == null || !ApiTerminals.ready(level, frame.key.pos())
                || ApiTerminals.pendingRemoval(level, frame.key.pos())) {
            return unavailable(level, "Terminal or chunk is not ready, or its previous owner is awaiting retirement");
        }

        BlockState state = Terminals.loadedState(level, frame.key.pos());
        BlockEntity entity = ApiTerminals.loadedBlockEntity(level, frame.key.pos());
        Object anchor = entity == null ? state.getBlock() : entity;
        if (frame.block != state.getBlock() || frame.anchor != anchor
                || world.globalExternalNodes.get(new BlockWireEndpoint(
                        frame.key.pos(), frame.key.nativeId())) != frame.node) {
            return unavailable(level, "Terminal owner changed after the electrical snapshot");
        }
        if (frame.extension) {
            DeviceResults snapshot = ApiCircuits.results(level, frame.key.pos());
            if (snapshot.status() != MeasurementStatus.VALID) {
                return VoltageMeasurement.unavailable(context, snapshot.status(), snapshot.detail());
            }
        }
        if (frame.status != null) {
            return VoltageMeasurement.unavailable(context, frame.status, frame.detail);
        }
        // The summary is computed on first read and cached in the frame; unavailable clears it.
        if (frame.result == null) {
            try {
                frame.result = summarize(frame.values);
            } catch (RuntimeException ignored) {
                frame.unavailable(MeasurementStatus.SOLVE_FAILED, "Invalid voltage samples");
                return VoltageMeasurement.unavailable(context, frame.status, frame.detail);
            }
        }
        return frame.result == null
                ? unavailable(level, "No accepted terminal readings") : null;
    }

    private static VoltageMeasurement unavailable(ServerLevel level, String detail) {
        // The substep count comes from the server solver configuration and is at least 1.
        return VoltageMeasurement.unavailable(new TickContext(level.getGameTime(), 0.05,
                        Math.max(1, ModdedConfigs.server().electricity.solver.multiTicks.get())),
                MeasurementStatus.NOT_READY, detail);
    }

    /** Finite-only reduction for one terminal's accepted substeps. */
    static NodeResult summarize(double[] values) {
        // Mean adds value/n at each step, and rms folds in value/√n with hypot, giving √(Σv²/n).
        // For example, samples 3 and 4 give mean 3.5, rms √12.5 ≈ 3.54, and a first field of 4,
        // the last sample.
        if (values.length == 0) throw new IllegalArgumentException("No voltage samples");
        double mean = 0.0;
        double rms = 0.0;
        for (double value : values) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Nonfinite voltage sample");
            }
            mean += value / values.length;
            rms = Math.hypot(rms, value / Math.sqrt(values.length));
        }
        return new NodeResult(values[values.length - 1], mean, rms);
    }

    /** Sample-by-sample difference of two terminal waveforms. */
    static NodeResult difference(double[] first, double[] second) {
        // Subtracts per substep and then summarizes, so the rms of the difference is not the
        // difference of the rms values. For example, {10, −10} minus {−10, 10} is {20, −20}, with
        // mean 0 and rms 20.
        if (first.length != second.length) {
            throw new IllegalArgumentException("Voltage waveforms do not share a timestep");
        }
        double[] differential = new double[first.length];
        for (int i = 0; i < differential.length; ++i) {
            differential[i] = first[i] - second[i];
        }
        return summarize(differential);
    }

    /**
     * After removal, reads for the level report that there is no snapshot.
     */
    public static void unload(ServerLevel level) {
        WORLDS.remove(level);
    }

    public static void clear() {
        WORLDS.clear();
    }

    private record Key(BlockPos pos, int nativeId) {
        Key {
            // Stores an immutable copy so a mutable BlockPos from a caller cannot alter a stored
            // key.
            pos = pos.immutable();
        }
    }

    /**
     * steps counts the substeps already delivered through after; rejected stays set for the whole
     * tick.
     */
    private static final class NetworkSamples {
        final ElectricalNetwork network;
        final List<Frame> direct = new ArrayList<>();
        final List<LineFrame> lines = new ArrayList<>();
        int steps;
        boolean rejected;

        NetworkSamples(ElectricalNetwork network) {
            this.network = network;
        }
    }

    /**
     * count is the number of substeps already sampled into this line's frames.
     */
    private static final class LineFrame {
        final TransmissionLine line;
        final NetworkSamples first;
        final NetworkSamples second;
        final Map<OwnedFloatingNode, Double> fractions;
        final List<Frame> frames = new ArrayList<>();
        int count;

        LineFrame(TransmissionLine line, NetworkSamples first, NetworkSamples second) {
            this.line = line;
            this.first = first;
            this.second = second;
            // Each segment contributes its far node and resistance. LineVoltages uses these, the
            // two end nodes, the range 0.0 to 1.0 and the total line resistance to produce each
            // interior node's fraction.
            fractions = LineVoltages.sample(line.segments.stream()
                            .map(segment -> new LineVoltages.Segment<>(segment.getNode2(), segment.getResistance()))
                            .toList(), line.getNode1(), line.getNode2(), 0.0, 1.0,
                    line.getResistance());
        }
    }

    /**
     * values holds one voltage per substep, filled in order up to count. A non-null status marks
     * the frame unavailable and stops further sampling.
     */
    private static final class Frame {
        final Key key;
        final OwnedFloatingNode node;
        final net.minecraft.world.level.block.Block block;
        final Object anchor;
        final double[] values;
        double fraction;
        Object reference;
        boolean extension;
        int count;
        MeasurementStatus status;
        String detail = "";
        NodeResult result;

        Frame(Key key, OwnedFloatingNode node, net.minecraft.world.level.block.Block block,
                Object anchor, int substeps) {
            this.key = key;
            this.node = node;
            this.block = block;
            this.anchor = anchor;
            values = new double[substeps];
        }

        /**
         * Keeps node, anchor and array but clears all per-tick state. Old entries past count are
         * not read, since finish requires count to equal the substep count.
         */
        void reset() {
            reference = null;
            extension = false;
            count = 0;
            status = null;
            detail = "";
            result = null;
        }

        /**
         * Clearing result keeps a summary cached earlier from being returned after the frame is
         * invalidated.
         */
        void unavailable(MeasurementStatus status, String detail) {
            this.status = status;
            this.detail = ApiDiagnostics.detail(detail);
            result = null;
        }

        void sample(int step, double value, boolean accepted) {
            // The first failure wins; later samples cannot revive or relabel the frame.
            if (status != null) return;
            if (!accepted || !Double.isFinite(value)) {
                unavailable(MeasurementStatus.SOLVE_FAILED,
                        "Containing circuit did not produce an accepted solution");
                return;
            }
            // step must equal count, so a skipped or repeated substep marks the frame NOT_READY,
            // and a substep beyond the array is rejected the same way.
            if (step != count || count >= values.length) {
                unavailable(MeasurementStatus.NOT_READY, "Voltage samples arrived out of order");
                return;
            }
            values[count++] = value;
        }
    }
}
