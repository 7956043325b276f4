/*
 * Adapts a device described through the API at one block position to the power-grid IElectric
 * contract, so wires can attach to its declared terminals. update validates the device's terminals
 * and keeps a two-way pairing of native ids and stable keys; on the server the pairing is seeded
 * from saved history, and it only ever grows. A private EndpointBehaviour, owned by a detached
 * placeholder block entity, hands out world-level nodes for each terminal and records them in
 * observedNodes, which captureExistingParts uses to collect connected wire parts.
 * rememberIdentities writes terminals, those parts and CEE wire ids to saved data, and
 * geometryChanged marks when connection entities must be refreshed.
 */
package org.zalmeren.wwpg.extension;

import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.zalmeren.wwpg.api.ElectricalDevice;
import org.zalmeren.wwpg.api.Terminal;
import org.zalmeren.wwpg.api.WWPGApi;
import org.zalmeren.wwpg.wiring.Terminals;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.base.ITerminalPlacement;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLine;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.registry.WireRegistry;

public final class ApiElectric implements IElectric {
    /**
     * register must be called with the mod event bus for HOLDER_TYPE to resolve when a holder is
     * built.
     */
    private static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE,
            "wwpg");
    /**
     * Built with only Blocks.AIR as a valid block; the constructor below creates its holder with
     * an air state and never places it.
     */
    private static final Supplier<BlockEntityType<Holder>> HOLDER_TYPE = TYPES.register(
            "api_terminal_holder",
            () -> BlockEntityType.Builder.of(Holder::new, Blocks.AIR).build(null));

    private final Level level;
    private final BlockPos pos;
    private final String providerId;
    private final String slotId;
    private final Block ownerBlock;
    /**
     * Save key made of position, block registry id, provider and slot, used for identity history
     * and wire ids.
     */
    private final ApiTerminalIdentities.Owner persistentOwner;
    /**
     * Either the block entity at pos or, when there is none, the block itself; ownerChanged
     * compares it by reference to spot a replacement.
     */
    private Object anchor;
    /**
     * While true, ownerChanged ignores a changed anchor; resumed re-reads the anchor before
     * clearing it.
     */
    private boolean suspended;
    private final EndpointBehaviour behaviour;
    /**
     * Inverse of nativeIdentities. Entries are only added with putIfAbsent and never removed here,
     * so once an id and key are paired, update rejects any device that breaks the pairing.
     */
    private final Map<Integer, String> terminalIdentities = new HashMap<>();
    private final Map<String, Integer> nativeIdentities = new HashMap<>();
    /**
     * Node recorded for each native id, either handed out by getTerminal or found in saved
     * networks; captureExistingParts starts its search from these.
     */
    private final Map<Integer, OwnedFloatingNode> observedNodes = new HashMap<>();
    private final Map<WorldNetworks.PartId, TransmissionLinePart> observedParts = new HashMap<>();
    private final Set<UUID> observedCeeWires = new HashSet<>();
    /**
     * Always an unmodifiable view of a TreeMap, so iteration runs in ascending native id order.
     */
    private Map<Integer, Terminal> terminals = Map.of();
    private ElectricalDevice device;
    /**
     * Set by update when the terminal map differs; cleared by removeInvalidConnections or
     * geometryRefreshed.
     */
    private boolean geometryChanged;
    /**
     * Limits the saved-node and CEE lookups in captureReplacementParts to the first call.
     */
    private boolean replacementCaptured;

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    ApiElectric(Level level, BlockPos pos, ElectricalDevice device) {
        this.level = level;
        this.pos = pos.immutable();
        this.providerId = device.providerId();
        this.slotId = device.slotId();
        this.ownerBlock = Terminals.loadedState(level, pos).getBlock();
        this.persistentOwner = new ApiTerminalIdentities.Owner(this.pos,
                BuiltInRegistries.BLOCK.getKey(ownerBlock).toString(), providerId, slotId);
        this.anchor = currentAnchor();
        // Saved data exists only on the server; on the client the maps start empty and update
        // checks pairings only against earlier updates of this instance.
        if (level instanceof ServerLevel serverLevel) {
            terminalIdentities.putAll(ApiTerminalIdentities.get(serverLevel).history(persistentOwner));
            terminalIdentities.forEach((nativeId, key) -> nativeIdentities.put(key, nativeId));
            observedCeeWires.addAll(ApiTerminalIdentities.get(serverLevel).ceeWires(persistentOwner));
        }
        // A detached holder at the same position exists only to own the behaviour.
        Holder holder = new Holder(this.pos, Blocks.AIR.defaultBlockState());
        holder.setLevel(level);
        this.behaviour = new EndpointBehaviour(holder);
        // History must be loaded first so the first update already rejects devices that contradict
        // saved pairings.
        update(device);
        // Runs after update so nodes already stored in the world networks for both historic and
        // newly declared ids are adopted.
        captureSavedNodes();
    }

    public ElectricalDevice device() {
        return device;
    }

    public ElectricBehaviour behaviour() {
        return behaviour;
    }

    boolean sameIdentity(ElectricalDevice device) {
        return providerId.equals(device.providerId()) && slotId.equals(device.slotId());
    }

    private Object currentAnchor() {
        BlockEntity blockEntity = ApiTerminals.loadedBlockEntity(level, pos);
        return blockEntity == null ? Terminals.loadedState(level, pos).getBlock() : blockEntity;
    }

    /**
     * A different block always counts as a change. A state that expects a block entity not yet
     * loaded counts as no change, so a missing entity is not taken for a replacement; otherwise a
     * new anchor counts only while not suspended.
     */
    boolean ownerChanged() {
        BlockState state = Terminals.loadedState(level, pos);
        if (state.getBlock() != ownerBlock) {
            return true;
        }
        if (state.hasBlockEntity() && ApiTerminals.loadedBlockEntity(level, pos) == null) {
            return false;
        }
        return !suspended && anchor != currentAnchor();
    }

    void suspended() {
        suspended = true;
    }

    void resumed() {
        anchor = currentAnchor();
        suspended = false;
    }

    ApiTerminalIdentities.Owner persistentOwner() {
        return persistentOwner;
    }

    /**
     * Returns copies so callers cannot alter the tracked state.
     */
    Map<Integer, OwnedFloatingNode> observedNodes() {
        return Map.copyOf(observedNodes);
    }

    Map<Integer, String> identityHistory() {
        return Map.copyOf(terminalIdentities);
    }

    Map<WorldNetworks.PartId, TransmissionLinePart> observedParts() {
        return Map.copyOf(observedParts);
    }

    Set<UUID> observedCeeWires() {
        return Set.copyOf(observedCeeWires);
    }

    /**
     * Server only. Saves the current definitions, rescans parts, then records every CEE connection
     * found at any historic native id; observedCeeWires keeps all ids ever seen, while currentCee
     * holds just this pass.
     */
    void rememberIdentities() {
        if (!(level instanceof ServerLevel serverLevel))
            return;
        ApiTerminalIdentities.get(serverLevel).remember(persistentOwner, terminalDefinitions());
        captureExistingParts();
        InfrastructureSavedData infrastructure = InfrastructureSavedData.load(serverLevel);
        ApiCeeWireIdentities ceeIdentities = ApiCeeWireIdentities.get(serverLevel);
        Set<UUID> currentCee = new HashSet<>();
        for (int nativeId : terminalIdentities.keySet()) {
            for (InWorldNodeConnection connection : infrastructure
                    .getConnections(new InWorldNode(nativeId, pos))) {
                UUID cableId = ceeIdentities.remember(connection);
                currentCee.add(cableId);
                observedCeeWires.add(cableId);
            }
        }
        var networks = GlobalElectricNetworks.getWorldNetworks((LevelAccessor) level);
        if (networks != null) {
            Set<WorldNetworks.PartId> currentPg = new HashSet<>();
            // Reference equality drops parts that were removed or replaced under the same id since
            // they were observed.
            observedParts.forEach((id, part) -> {
                if (networks.getPart(id) == part)
                    currentPg.add(id);
            });
            ApiTerminalIdentities.get(serverLevel).rememberWires(persistentOwner, currentPg, currentCee);
        }
    }

    /**
     * Looks up existing nodes without creating any; putIfAbsent keeps a node getTerminal already
     * handed out.
     */
    private void captureSavedNodes() {
        if (!(level instanceof ServerLevel))
            return;
        WorldNetworks networks = GlobalElectricNetworks.getWorldNetworks(
                (LevelAccessor) level);
        if (networks == null)
            return;
        for (int nativeId : terminalIdentities.keySet()) {
            OwnedFloatingNode node = networks.globalExternalNodes
                    .get(new BlockWireEndpoint(pos, nativeId));
            if (node != null) {
                observedNodes.putIfAbsent(nativeId, node);
            }
        }
        captureExistingParts();
    }

    void captureExistingParts() {
        if (!(level instanceof ServerLevel))
            return;

        var networks = GlobalElectricNetworks.getWorldNetworks((LevelAccessor) level);
        if (networks == null)
            return;
        for (var entry : observedNodes.entrySet()) {
            // Overriding getNode makes the search start from the recorded node for that terminal.
            var parts = networks.findConnectedWires(new BlockWireEndpoint(pos, entry.getKey()) {
                @Override
                public OwnedFloatingNode getNode(Level world) {
                    return entry.getValue();
                }
            });
            if (parts == null)
                continue;
            for (TransmissionLinePart part : parts)
                observedParts.put(part.persistentOwnerId, part);
        }
    }

    /**
     * The first server call also adopts saved nodes and adds CEE ids recorded at pos; every call
     * rescans parts.
     */
    void captureReplacementParts() {
        if (!replacementCaptured && level instanceof ServerLevel serverLevel) {
            captureSavedNodes();
            observedCeeWires.addAll(ApiCeeWireIdentities.get(serverLevel).idsAt(pos));
            replacementCaptured = true;
        }
        captureExistingParts();
    }

    /**
     * All checks finish before any map changes, so a rejected device leaves earlier state intact.
     * Example: with history {3 -> "in"}, a terminal (3, "out") fails the key check and (4, "in")
     * fails the native check.
     */
    void update(ElectricalDevice device) {
        if (!sameIdentity(device))
            throw new IllegalArgumentException("Device provider/slot identity changed");
        TreeMap<Integer, Terminal> current = new TreeMap<>();
        Set<String> keys = new HashSet<>();
        for (Terminal terminal : List.copyOf(device.terminals())) {
            if (terminal == null || terminal.nativeId() < 0 || terminal.nativeId() > WWPGApi.MAX_TERMINAL_ID
                    || !keys.add(terminal.key())
                    || current.putIfAbsent(terminal.nativeId(), terminal) != null)
                throw new IllegalArgumentException("Duplicate or invalid electrical terminal");
            String previous = terminalIdentities.get(terminal.nativeId());
            if (previous != null && !previous.equals(terminal.key()))
                throw new IllegalArgumentException("Native terminal " + terminal.nativeId()
                        + " changed stable key from " + previous + " to " + terminal.key());
            Integer previousNative = nativeIdentities.get(terminal.key());
            // previousNative is unboxed here, so the ids are compared by value.
            if (previousNative != null && previousNative != terminal.nativeId())
                throw new IllegalArgumentException("Terminal " + terminal.key()
                        + " changed native identity from " + previousNative
                        + " to " + terminal.nativeId());
        }
        for (Terminal terminal : current.values()) {
            terminalIdentities.putIfAbsent(terminal.nativeId(), terminal.key());
            nativeIdentities.putIfAbsent(terminal.key(), terminal.nativeId());
        }
        this.device = device;
        // The OR keeps a pending change flagged across several updates until something clears it.
        this.geometryChanged |= !terminals.equals(current);
        this.terminals = Collections.unmodifiableMap(current);
    }

    public Terminal terminalDefinition(int nativeId) {
        return terminals.get(nativeId);
    }

    public List<Terminal> terminalDefinitions() {
        return List.copyOf(terminals.values());
    }

    @Override
    public int terminalCount() {
        // Highest native id plus one, not the number of terminals: ids {0, 2, 5} give 6, none
        // gives 0, and terminal returns null for the gaps.
        return terminals.keySet().stream().mapToInt(id -> id + 1).max().orElse(0);
    }

    @Override
    public ITerminalPlacement terminal(BlockState state, int nativeId) {
        Terminal definition = terminals.get(nativeId);
        if (definition == null)
            return null;
        var point = definition.position();
        Vec3 origin = new Vec3(point.x(), point.y(), point.z());
        double radius = definition.hitRadius();
        return new ITerminalPlacement() {
            @Override
            public boolean check(Vec3 p) {
                // Compares squared distances to avoid a square root. Example: radius 0.25 gives a
                // limit of 0.0625, so a point 0.2 away (0.04) is inside.
                return p.distanceToSqr(origin) <= radius * radius;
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
        for (int nativeId : terminals.keySet()) {
            ITerminalPlacement placement = terminal(state, nativeId);
            double candidate = point.distanceToSqr(placement.getOrigin());
            if (placement.check(point) && candidate < distance) {
                best = nativeId;
                distance = candidate;
            }
        }
        return best;
    }

    public ITerminalPlacement terminalAt(BlockState state, Vec3 point) {
        int id = terminalIndexAt(state, point);
        // Null when the point hits no terminal.
        return id < 0 ? null : terminal(state, id);
    }

    @Override
    public ElectricBehaviour getBehaviour(Level world, BlockPos queriedPos, BlockState state) {
        return behaviour;
    }

    public boolean accepts(ItemStack wire) {
        // True for any item WireRegistry resolves for this level.
        return WireRegistry.forItem(level, wire.getItem()) != null;
    }

    @Override
    public InteractionResult onWire(BlockState state, UseOnContext context) {
        // On the server, wiring is refused with a loading message while ApiTerminals.canWire is
        // false; the client always falls through to the default handling.
        if (level instanceof ServerLevel serverLevel && !ApiTerminals.canWire(serverLevel, pos)) {
            IElectric.sendMessage(context, Component.translatable("wwpg.device.loading"));
            return InteractionResult.FAIL;
        }
        return IElectric.super.onWire(state, context);
    }

    /**
     * Persists this holder's terminal identities and the PG parts and CEE wires connected to it,
     * once per prepared refresh.
     */
    void rememberPreparedConnections() {
        rememberIdentities();
    }

    /** The terminal's PG node for the prepared circuit, or null when the id is not a current terminal. */
    OwnedFloatingNode preparedTerminal(int nativeId) {
        return behaviour.getTerminal(nativeId);
    }

    /** Read before removeInvalidConnections, which clears the flag after refreshing wire entities. */
    boolean geometryChanged() {
        return geometryChanged;
    }

    /** Called once the CEE nodes have been brought in line with the new terminal geometry. */
    void geometryRefreshed() {
        geometryChanged = false;
    }

    void removeInvalidConnections() {
        // Walks copies of the entries and wire lists, so the loop does not run over the live
        // collections while each wire is told its endpoint is gone.
        for (var entry : List.copyOf(behaviour.getConnections().entrySet())) {
            if (behaviour.hasTerminal(entry.getKey().getTerminal()))
                continue;
            for (var wire : List.copyOf(entry.getValue()))
                wire.endpointRemoved(entry.getKey());
        }
        // Connection entities are refreshed at most once per pending geometry change.
        if (geometryChanged) {
            behaviour.refreshConnectionEntities();
            geometryChanged = false;
        }
    }

    private final class EndpointBehaviour extends ElectricBehaviour {
        EndpointBehaviour(Holder holder) {
            super(holder, false);
        }

        @Override
        public OwnedFloatingNode getTerminal(int nativeId) {
            if (!hasTerminal(nativeId))
                return null;
            rememberIdentities();
            var endpoint = new BlockWireEndpoint(pos, nativeId);
            var networks = GlobalElectricNetworks.getWorldNetworks((LevelAccessor) level);
            if (networks == null)
                networks = GlobalElectricNetworks.getWorldNetworks(level);
            var node = networks.globalExternalNodes.computeIfAbsent(endpoint,
                    OwnedFloatingNode::new);
            observedNodes.put(nativeId, node);
            return node;
        }

        public boolean hasTerminal(int terminal) {
            return terminals.containsKey(terminal);
        }

        public List<OwnedFloatingNode> getExternalNodes() {
            // Goes through getTerminal for each declared id, so this creates any missing nodes and
            // persists identities each time.
            return terminals.keySet().stream().map(this::getTerminal).toList();
        }

        public void joinNetwork(ElectricalNetwork network, int terminal) {
            // Does nothing when the terminal is undeclared or already in this network; a node with
            // no network joins it, otherwise its network is merged in.
            var node = getTerminal(terminal);
            if (node == null || node.getNetwork() == network)
                return;
            if (node.getNetwork() == null)
                network.addNode(node);
            else
                network.merge(node.getNetwork());
        }

        /**
         * Writes the count, then an id and voltage per terminal. A node outside any network uses
         * the voltage from partMapper's line when one is returned, else its own.
         */
        public void writeToSync(FriendlyByteBuf buffer, boolean forItem,
                Function<OwnedFloatingNode, TransmissionLine> partMapper) {
            buffer.writeVarInt(terminals.size());
            for (int nativeId : terminals.keySet()) {
                var node = getTerminal(nativeId);
                TransmissionLine line = node.getNetwork() == null ? partMapper.apply(node) : null;
                buffer.writeVarInt(nativeId);
                writeToBuffer(buffer, line == null ? node.getVoltage() : line.voltageFor(node), forItem);
            }
        }

        public void readFromSync(FriendlyByteBuf buffer, boolean forItem) {
            int count = buffer.readVarInt();
            // Bounds the count before looping so a malformed buffer cannot drive a huge loop.
            if (count < 0 || count > 4096)
                throw new IllegalArgumentException("Invalid API terminal synchronization count");
            for (int i = 0; i < count; i++) {
                int nativeId = buffer.readVarInt();
                double voltage = readFromBuffer(buffer, forItem);
                // Undeclared ids and non-finite voltages are still read but not applied, keeping
                // the buffer aligned for the next entry.
                var node = getTerminal(nativeId);
                if (node != null && Double.isFinite(voltage))
                    node.setStateValue(voltage);
            }
        }
    }

    /**
     * Has no behaviours and adds nothing to the circuit; it only gives EndpointBehaviour an owning
     * block entity.
     */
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
