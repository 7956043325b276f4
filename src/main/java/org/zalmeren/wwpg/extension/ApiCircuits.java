/*
 * Keeps, per server level, the electrical state of extension-provided devices: which block
 * positions to examine, the circuit objects built for each, and the results handed back. Each
 * server tick, prepare rebuilds or reuses each candidate's nodes, elements and grounds from the
 * provider's circuit description, and beginSolving groups them by network. The solver then drives
 * beginSubstep, before, after and endSubstep for each substep. finish turns the collected samples
 * into DeviceResults, and commit hands those results, or failure results, back to providers. The
 * solving flag guards against topology changes inside a substep, and results() serves only what
 * belongs to the current server tick.
 */
package org.zalmeren.wwpg.extension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.api.CircuitDescription;
import org.zalmeren.wwpg.api.DeviceIdentity;
import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.ElectricalDevice;
import org.zalmeren.wwpg.api.ElectricalModel;
import org.zalmeren.wwpg.api.Element;
import org.zalmeren.wwpg.api.ElementResult;
import org.zalmeren.wwpg.api.ElementState;
import org.zalmeren.wwpg.api.InternalNode;
import org.zalmeren.wwpg.api.MeasurementStatus;
import org.zalmeren.wwpg.api.NodeResult;
import org.zalmeren.wwpg.api.Terminal;
import org.zalmeren.wwpg.api.TickContext;
import org.zalmeren.wwpg.bridge.RestorationCoordinator;
import org.zalmeren.wwpg.wiring.Terminals;
import org.patryk3211.powergrid.collections.ModdedConfigs;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;

/** Per-level owner for all extension device identities, topology and results. */
public final class ApiCircuits {
	/**
	 * Keyed by identity, so each ServerLevel object gets its own owner; entries live until unload
	 * or clear.
	 */
	private static final Map<ServerLevel, ApiCircuits> WORLDS = new IdentityHashMap<>();

	private final ServerLevel level;
	/**
	 * Positions to examine on the next prepare. They are added by nomination and by known
	 * terminals, and removed only when a provider is gone with no recorded terminal failure.
	 */
	private final Set<BlockPos> candidates = new HashSet<>();
	private final Map<BlockPos, Device> devices = new HashMap<>();
	/**
	 * Failure results for this frame, cleared at the start of each prepare; results() returns them
	 * ahead of device results when their context matches.
	 */
	private final Map<BlockPos, DeviceResults> failures = new HashMap<>();
	/**
	 * Providers and anchors whose device failed or vanished this frame, together with the next
	 * map; commit delivers the failure result to them and then clears both maps.
	 */
	private final Map<BlockPos, ElectricalDevice> failedProviders = new HashMap<>();
	private final Map<BlockPos, Object> failedAnchors = new HashMap<>();
	/**
	 * Anchor whose last commit threw. While that same anchor stays loaded, prepare refuses to
	 * rebuild the position and commit skips it, until nominate removes the entry.
	 */
	private final Map<BlockPos, Object> commitFaults = new HashMap<>();
	/**
	 * Insertion-ordered, so diagnostic can evict the oldest message once more than 128 are held.
	 */
	private final LinkedHashMap<String, String> errors = new LinkedHashMap<>();
	private TickContext context;
	/**
	 * commits, created and removed are counters reported only through status.
	 */
	private long preparedTick = Long.MIN_VALUE, commits, created, removed;
	/**
	 * Integer.MIN_VALUE never equals a real tick count, so results() and prepare treat the owner
	 * as unprepared until the first prepare.
	 */
	private int preparedServerTick = Integer.MIN_VALUE;
	/**
	 * solving is set by beginSubstep and cleared by endSubstep, finish or abortFrame; aborted
	 * marks the current frame as abandoned until the next prepare.
	 */
	private boolean solving, aborted;

	/** Transient per-frame work map, grouping elements and node samples by network. */
	private final Map<ElectricalNetwork, NetworkWork> networkWork = new IdentityHashMap<>();

	private ApiCircuits(ServerLevel level) { this.level = level; }
	public static ApiCircuits get(ServerLevel level) { return WORLDS.computeIfAbsent(level, ApiCircuits::new); }
	/**
	 * Removing the commit fault lets a position whose commit failed be rebuilt on the next
	 * prepare.
	 */
	public static void nominate(ServerLevel level, BlockPos pos) { ApiCircuits circuits = get(level); circuits.candidates.add(pos.immutable()); circuits.commitFaults.remove(pos); }
	public static void chunkLoaded(ChunkEvent.Load event) { if (event.getLevel() instanceof ServerLevel level) ApiDeviceDiscovery.chunkLoaded(level, event.getChunk()); }
	public static void blockPlaced(BlockEvent.EntityPlaceEvent event) { if (event.getLevel() instanceof ServerLevel level) nominate(level, event.getPos()); }
	public static void unload(ServerLevel level) { WORLDS.remove(level); }
	/**
	 * Retires the device only if the provider and slot ids match its stored identity, so a stale
	 * caller cannot drop a different device at the same position. The mid-solve guard throws even
	 * when nothing would be removed.
	 */
	public static void retireOwner(ServerLevel level, BlockPos pos, String providerId, String slotId) {
		ApiCircuits circuits = WORLDS.get(level); if (circuits == null) return; requireRetirementAllowed(level);
		Device device = circuits.devices.get(pos);
		if (device == null || !device.identity.providerId().equals(providerId) || !device.identity.slotId().equals(slotId)) return;
		circuits.devices.remove(pos); circuits.retire(device);
	}
	/**
	 * Guard also used before terminal removal; a level with no owner never throws.
	 */
	static void requireRetirementAllowed(ServerLevel level) { ApiCircuits circuits = WORLDS.get(level); if (circuits != null && circuits.solving) throw new IllegalStateException("Extension terminal removal during electrical solve"); }
	public static void clear() { WORLDS.clear(); }
	/**
	 * Number of after() calls recorded for the network in the current frame, or 0 if the network
	 * has no work entry.
	 */
	public static int step(ServerLevel level, ElectricalNetwork network) { NetworkWork work = get(level).networkWork.get(network); return work == null ? 0 : work.steps; }
	/**
	 * Total of nodes, elements and grounds of the device at pos; 0 if the level or position has no
	 * device.
	 */
	public static int objectCount(ServerLevel level, BlockPos pos) { ApiCircuits owner = WORLDS.get(level); Device device = owner == null ? null : owner.devices.get(pos); return device == null ? 0 : device.nodes.size() + device.elements.size() + device.grounds.size(); }

	/**
	 * Serves a stored result only when the owner was prepared this very server tick, no removal is
	 * pending and the chunk is ready; otherwise it falls through to NOT_READY.
	 */
	public static DeviceResults results(ServerLevel level, BlockPos pos) {
		ApiCircuits owner = WORLDS.get(level);
		if (owner != null && !ApiTerminals.pendingRemoval(level, pos) && owner.ready(pos) && owner.preparedServerTick == level.getServer().getTickCount()) {
			DeviceResults failure = owner.failures.get(pos);
			// Priority order: this frame's failure, then abort, then a SOLVE_FAILED or ISOLATED
			// result from finish, then the last committed result.
			if (failure != null && failure.context().equals(owner.context)) return failure;
			Device device = owner.devices.get(pos);
			if (owner.aborted && device != null) return DeviceResults.unavailable(owner.context, MeasurementStatus.SOLVE_FAILED, "Electrical frame aborted");
			if (device != null && device.results != null && device.results.context().equals(owner.context)
					&& (device.results.status() == MeasurementStatus.SOLVE_FAILED || device.results.status() == MeasurementStatus.ISOLATED)) return device.results;
			BlockEntity entity = ApiTerminals.loadedBlockEntity(level, pos); Object anchor = entity == null ? Terminals.loadedState(level, pos).getBlock() : entity;
			// Committed results count only if the same anchor object is still loaded and they were
			// committed this tick or the one before. For example, a result committed at tick 100
			// is still served at 101 but not at 102.
			if (device != null && device.anchor == anchor && device.committedResults != null && device.committedServerTick >= level.getServer().getTickCount() - 1) return device.committedResults;
		}
		// Substeps are clamped to at least 1 in this fallback context.
		return DeviceResults.unavailable(new TickContext(level.getGameTime(), .05, Math.max(1, ModdedConfigs.server().electricity.solver.multiTicks.get())),
			MeasurementStatus.NOT_READY, "No current committed result at " + level.dimension().location() + " " + pos.toShortString());
	}

	/**
	 * Runs at most once per server tick. It rebuilds each candidate's circuit from its provider
	 * and records a failure result wherever that fails.
	 */
	public void prepare() {
		if (preparedServerTick == level.getServer().getTickCount()) return; // already prepared for this server tick
		if (solving) throw new IllegalStateException("API topology mutation during solve");
		// Per-frame state is cleared here so failures and work maps from the last tick never carry
		// into this one.
		aborted = false;
		preparedTick = level.getGameTime(); preparedServerTick = level.getServer().getTickCount();
		context = new TickContext(level.getGameTime(), .05, ModdedConfigs.server().electricity.solver.multiTicks.get());
		networkWork.clear(); failures.clear(); failedProviders.clear(); failedAnchors.clear();
		// Every known terminal position becomes a candidate, so discovered devices are re-examined
		// each tick.
		ApiTerminals.refresh(level); candidates.addAll(ApiTerminals.known(level).keySet());
		WorldNetworks world = GlobalElectricNetworks.getWorldNetworks(level);
		// Iterates a copy because candidates are removed inside the loop.
		for (BlockPos pos : List.copyOf(candidates)) {
			Device old = devices.get(pos);
			// If the chunk is not loaded, ticking and entity-loaded, the position loses its device
			// but stays a candidate for later ticks.
			if (!ready(pos)) { if (old != null) { retire(old); devices.remove(pos); } continue; }
			try {
				ElectricalDevice provider = ApiTerminals.device(level, pos);
				if (provider == null) {
					// The old provider and anchor are kept so commit can still deliver the failure
					// result to them.
					if (old != null) { retire(old); failedProviders.put(pos, old.provider); failedAnchors.put(pos, old.anchor); }
					devices.remove(pos);
					// A recorded terminal failure keeps the position as a candidate with an
					// ISOLATED result; without one the candidate is dropped with NOT_READY.
					if (ApiTerminals.failures(level).containsKey(pos)) { failures.put(pos, DeviceResults.unavailable(context, MeasurementStatus.ISOLATED, ApiTerminals.failures(level).get(pos))); continue; }
					candidates.remove(pos); failures.put(pos, DeviceResults.unavailable(context, MeasurementStatus.NOT_READY, "Electrical provider unavailable")); continue;
				}
				// Registered as failed up front, so any exception below still lets commit report
				// the failure to this provider; success removes these entries at the end.
				failedProviders.put(pos, provider); failedAnchors.put(pos, loadedAnchor(pos));
				// Positions already owned by another electrical device are turned into ISOLATED
				// failures through the catch below.
				if (Terminals.nativePg(level, pos) != null || Terminals.cee(level, pos) != null) throw new IllegalArgumentException("Provider " + provider.providerId() + " conflicts with an upstream-owned electrical device");
				DeviceIdentity identity = new DeviceIdentity(level.dimension().location().toString(), pos.getX(), pos.getY(), pos.getZ(), provider.providerId(), provider.slotId());
				BlockEntity entity = level.getBlockEntity(pos); Object anchor = entity == null ? level.getBlockState(pos).getBlock() : entity;
				// Compared by identity, so only the same block entity or block whose commit failed
				// is blocked.
				if (commitFaults.get(pos) == anchor) throw new IllegalStateException("Previous extension commit failed; call ElectricalDevices.changed after repair");
				// A new anchor or a changed identity means a different device, so the old circuit
				// is torn down and rebuilt from scratch.
				if (old != null && (old.anchor != anchor || !old.identity.equals(identity))) { retire(old); devices.remove(pos); old = null; }
				ApiElectric adapter = ApiTerminals.prepare(level, pos, provider);
				CircuitDescription description = Objects.requireNonNull(provider.prepare(context), "Provider returned a null circuit");
				// Compared as sets, so order and duplicates do not matter, only membership.
				if (!new HashSet<>(description.terminals()).equals(new HashSet<>(provider.terminals()))) throw new IllegalArgumentException("Prepared terminals differ from read-only terminal geometry");
				Device device = old == null ? new Device(identity, provider, anchor) : old; device.provider = provider; device.description = description; devices.put(pos, device);
				// Build wanted nodes/elements, reusing existing internal nodes where possible.
				LinkedHashMap<String, OwnedFloatingNode> wantedNodes = new LinkedHashMap<>();
				// Terminal keys map to nodes supplied by the adapter; an unresolved id aborts this
				// device through the catch.
				for (Terminal terminal : description.terminals()) { OwnedFloatingNode node = adapter.preparedTerminal(terminal.nativeId()); if (node == null) throw new IllegalArgumentException("Unresolved terminal " + terminal.key() + " id=" + terminal.nativeId()); wantedNodes.put(terminal.key(), node); }
				// An internal node is reused only if the previous node for the key was created
				// here as an internal endpoint; otherwise a fresh one is made.
				for (InternalNode node : description.internalNodes()) { OwnedFloatingNode previous = device.nodes.get(node.key()); wantedNodes.put(node.key(), previous != null && previous.endpoint instanceof ApiInternalEndpoint ? previous : internal(identity, node.key())); }
				Map<String, Element> wantedElements = new HashMap<>(); description.elements().forEach(e -> wantedElements.put(e.id(), e));
				// Elements missing from the description, or no longer matching their nodes, are
				// removed; matching ones survive and are updated below.
				for (String id : List.copyOf(device.elements.keySet())) { ApiElement current = device.elements.get(id); Element wanted = wantedElements.get(id); if (wanted == null || !current.matches(wanted, wantedNodes)) { remove(current); device.elements.remove(id); } }
				// Grounds no longer listed, or now on a different node object, are removed, and
				// their network is marked dirty and scheduled for island discovery.
				for (Map.Entry<String, ApiGround> entry : List.copyOf(device.grounds.entrySet())) if (!description.grounds().contains(entry.getKey()) || entry.getValue().node() != wantedNodes.get(entry.getKey())) {
					ElectricalNetwork network = entry.getValue().network(); entry.getValue().remove(); if (network != null) { network.setDirty(); world.scheduleIslandDiscovery(network); }
					device.grounds.remove(entry.getKey());
				}
				// Drop stale internal nodes, then publish the new node map.
				for (Map.Entry<String, OwnedFloatingNode> entry : device.nodes.entrySet()) if (entry.getValue() != wantedNodes.get(entry.getKey()) && entry.getValue().endpoint instanceof ApiInternalEndpoint) { ElectricalNetwork network = entry.getValue().getNetwork(); entry.getValue().remove(); world.scheduleIslandDiscovery(network); }
				device.nodes.clear(); device.nodes.putAll(wantedNodes);
				// Install missing elements and refresh every element's spec.
				for (Element element : description.elements()) {
					ApiElement current = device.elements.get(element.id());
					// A new element needs all its nodes in one network. The first node gets a
					// fresh network if it has none, each node is prepared for connection to it,
					// and then the element is built on that network.
					if (current == null) { List<OwnedFloatingNode> endpoints = elementNodes(element, wantedNodes); OwnedFloatingNode first = endpoints.getFirst(); if (first.getNetwork() == null) first.endpoint.joinNetwork(level, world.newNetwork()); for (OwnedFloatingNode other : endpoints) world.prepareForConnection(first, other); current = new ApiElement(element, wantedNodes, first.getNetwork()); device.elements.put(element.id(), current); created++; }
					// Every element, new or kept, gets the current spec and a step-0 before call.
					current.update(element); current.before(context, 0);
				}
				for (String ground : description.grounds()) if (!device.grounds.containsKey(ground)) {
					// A ground node without a network gets a fresh one before the ground is
					// attached.
					OwnedFloatingNode node = wantedNodes.get(ground); if (node.getNetwork() == null) node.endpoint.joinNetwork(level, world.newNetwork()); device.grounds.put(ground, new ApiGround(node));
				}
				// Samples restart empty each frame, and the result stays NOT_READY until finish
				// replaces it.
				device.samples.clear(); wantedNodes.forEach((key, wantedNode) -> device.samples.put(key, new NodeSamples(wantedNode))); device.results = DeviceResults.unavailable(context, MeasurementStatus.NOT_READY, "Awaiting this tick's solve"); devices.put(pos, device); failedProviders.remove(pos); failedAnchors.remove(pos);
			} catch (RuntimeException | LinkageError error) {
				// Any failure tears down whatever was built for the device and records an ISOLATED
				// result naming only the exception class; details go to diagnostics.
				Device broken = devices.remove(pos); if (broken != null) retire(broken);
				failures.put(pos, DeviceResults.unavailable(context, MeasurementStatus.ISOLATED, "Invalid extension description: " + error.getClass().getSimpleName())); diagnostic(pos, error);
			}
		}
	}

	/**
	 * Registers every node of every device with the restoration coordinator under that device's
	 * position.
	 */
	public void restorationOwners() {
		for (Map.Entry<BlockPos, Device> entry : devices.entrySet()) for (OwnedFloatingNode node : entry.getValue().nodes.values()) RestorationCoordinator.owner(level, node, entry.getKey());
	}
	/**
	 * Only internal endpoints whose owner is in this same dimension map back to a block position;
	 * all others give null.
	 */
	public static BlockPos restorationOwner(ServerLevel level, IWireEndpoint endpoint) { if (!(endpoint instanceof ApiInternalEndpoint internal)) return null; DeviceIdentity owner = internal.ownerIdentity(); return owner.dimensionId().equals(level.dimension().location().toString()) ? new BlockPos(owner.x(), owner.y(), owner.z()) : null; }

	/**
	 * True only when the chunk is loaded now, the position is ticking and its entities are loaded.
	 */
	private boolean ready(BlockPos pos) { return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null && level.getChunkSource().isPositionTicking(ChunkPos.asLong(pos)) && level.areEntitiesLoaded(ChunkPos.asLong(pos)); }
	private Object loadedAnchor(BlockPos pos) { BlockEntity entity = ApiTerminals.loadedBlockEntity(level, pos); return entity == null ? Terminals.loadedState(level, pos).getBlock() : entity; }
	private static OwnedFloatingNode internal(DeviceIdentity identity, String key) { return new ApiInternalEndpoint(identity, key).node; }
	/**
	 * Collects the primary nodes, plus secondary or control nodes for the models that have them,
	 * then removes duplicate keys before mapping keys to nodes. For example, keys a, b, a, c give
	 * the nodes for a, b and c.
	 */
	private static List<OwnedFloatingNode> elementNodes(Element e, Map<String, OwnedFloatingNode> nodes) { ArrayList<String> keys = new ArrayList<>(List.of(e.positiveNode(), e.negativeNode())); switch (e.model()) { case ElectricalModel.Transformer t -> { keys.add(t.secondaryPositiveNode()); keys.add(t.secondaryNegativeNode()); } case ElectricalModel.ControlledVoltageSource c -> { keys.add(c.controlPositiveNode()); keys.add(c.controlNegativeNode()); } case ElectricalModel.ControlledCurrentSource c -> { keys.add(c.controlPositiveNode()); keys.add(c.controlNegativeNode()); } default -> { } } return keys.stream().distinct().map(nodes::get).toList(); }

	/**
	 * Rebuilds the per-network work lists, reusing existing NetworkWork objects so that step
	 * counts and invalid flags from earlier in this frame are kept. Networks left with nothing are
	 * dropped.
	 */
	public void beginSolving() { if (solving) throw new IllegalStateException("API ownership rebuild during solve"); for (NetworkWork work : networkWork.values()) { work.elements.clear(); work.samples.clear(); } for (Device device : devices.values()) { for (ApiElement element : device.elements.values()) { ElectricalNetwork network = element.network(); if (network != null) networkWork.computeIfAbsent(network, ignored -> new NetworkWork()).elements.add(element); } for (NodeSamples sample : device.samples.values()) { ElectricalNetwork network = sample.node.getNetwork(); if (network != null) networkWork.computeIfAbsent(network, ignored -> new NetworkWork()).samples.add(sample); } } networkWork.values().removeIf(work -> work.elements.isEmpty() && work.samples.isEmpty()); }
	/**
	 * A nested call throws instead of re-entering.
	 */
	public void beginSubstep() { if (solving) throw new IllegalStateException("Extension electrical substep re-entered"); solving = true; }
	public void endSubstep() { solving = false; }
	public void before(ElectricalNetwork network, int step) { NetworkWork work = networkWork.get(network); if (work != null) for (ApiElement element : work.elements) element.before(context, step); }
	/**
	 * Each sample in the network records this substep and fails if the network did not converge;
	 * steps counts completed substeps.
	 */
	public void after(ElectricalNetwork network) { NetworkWork work = networkWork.get(network); if (work != null) { for (ApiElement element : work.elements) element.after(); boolean converged = network.isConverged(); for (NodeSamples sample : work.samples) sample.add(converged); work.steps++; } }
	/**
	 * Rejects every element's tick; results() reports the frame as aborted until the next prepare.
	 */
	public void abortFrame() { solving = false; aborted = true; for (Device device : devices.values()) device.elements.values().forEach(ApiElement::rejectTick); }
	public static boolean frameAborted(ServerLevel level) { ApiCircuits circuits = WORLDS.get(level); return circuits != null && circuits.aborted && circuits.preparedServerTick == level.getServer().getTickCount(); }

	/**
	 * A device is VALID only when no element network is paused for restoration, every element and
	 * sample is valid for the context, and no network it touches was invalidated.
	 */
	public void finish() { solving = false; for (Device device : devices.values()) {
		try {
			// Paused networks give NOT_READY rather than SOLVE_FAILED, so results() falls through
			// to the last committed result.
			if (device.elements.values().stream().anyMatch(element -> RestorationCoordinator.paused(element.network()))) { device.elements.values().forEach(ApiElement::rejectTick); device.results = DeviceResults.unavailable(context, MeasurementStatus.NOT_READY, "Circuit is restoring its chunks and wires"); continue; }
			// A sample is valid only with exactly one converged, finite reading per substep.
			boolean valid = device.elements.values().stream().allMatch(e -> e.valid(context) && !invalid(e.network())) && device.samples.values().stream().allMatch(n -> n.valid(context) && !invalid(n.node.getNetwork()));
			if (!valid) { device.elements.values().forEach(ApiElement::rejectTick); device.results = DeviceResults.unavailable(context, MeasurementStatus.SOLVE_FAILED, "Incomplete or nonconverged electrical substeps"); continue; }
			Map<String, NodeResult> nodes = new HashMap<>(); device.samples.forEach((key, sample) -> nodes.put(key, sample.result()));
			// Elements with no state are left out of the states map.
			Map<String, ElementResult> elements = new HashMap<>(); Map<String, ElementState> states = new HashMap<>(); device.elements.forEach((id, e) -> { elements.put(id, e.result(context)); ElementState state = e.state(); if (state != null) states.put(id, state); });
			device.results = new DeviceResults(context, MeasurementStatus.VALID, nodes, elements, states, "");
		} catch (RuntimeException error) { device.elements.values().forEach(ApiElement::rejectTick); device.results = DeviceResults.unavailable(context, MeasurementStatus.SOLVE_FAILED, "Invalid numerical result"); diagnostic(new BlockPos(device.identity.x(), device.identity.y(), device.identity.z()), error); }
	}}
	public void invalidate(ElectricalNetwork network) { unavailable(network, false); }
	public void defer(ElectricalNetwork network) { unavailable(network, true); }
	/**
	 * The restoring flag chooses whether native readings are deferred or invalidated. Either way
	 * the network is flagged invalid, so finish fails every device touching it.
	 */
	private void unavailable(ElectricalNetwork network, boolean restoring) { NetworkWork work = networkWork.get(network); if (work != null) work.invalid = true; if (restoring) NativeApiReadings.defer(level, network); else NativeApiReadings.invalidate(level, network); }
	private boolean invalid(ElectricalNetwork network) { NetworkWork work = networkWork.get(network); return work != null && work.invalid; }
	/**
	 * Invalidates the network and logs the error for every device that has a node in it.
	 */
	public void solveFailure(ElectricalNetwork network, Throwable error) { invalidate(network); for (Map.Entry<BlockPos, Device> entry : devices.entrySet()) if (entry.getValue().nodes.values().stream().anyMatch(node -> node.getNetwork() == network)) diagnostic(entry.getKey(), error); }
	/**
	 * Nothing is committed before the first prepare or after an aborted frame.
	 */
	public void commit() { if (context == null || aborted) return;
		// A failed provider is committed only if its chunk is ready, the same anchor is loaded and
		// that anchor has not already faulted. A commit that throws records a fault that blocks
		// rebuilds until nominate.
		for (Map.Entry<BlockPos, ElectricalDevice> entry : List.copyOf(failedProviders.entrySet())) if (ready(entry.getKey()) && failedAnchors.get(entry.getKey()) == loadedAnchor(entry.getKey()) && commitFaults.get(entry.getKey()) != failedAnchors.get(entry.getKey())) {
			try { entry.getValue().commit(failures.get(entry.getKey())); commits++; } catch (RuntimeException | LinkageError error) { commitFaults.put(entry.getKey(), failedAnchors.get(entry.getKey())); failures.put(entry.getKey(), DeviceResults.unavailable(context, MeasurementStatus.ISOLATED, "Extension gameplay commit failed")); diagnostic(entry.getKey(), error); }
		}
		failedProviders.clear(); failedAnchors.clear();
		// device.committed prevents a second commit at the same game time. A commit that throws
		// still becomes the committed result, so results() reports ISOLATED.
		for (Map.Entry<BlockPos, Device> entry : devices.entrySet()) { Device device = entry.getValue(); if (device.committed != context.gameTime() && ready(entry.getKey()) && device.anchor == loadedAnchor(entry.getKey())) { device.committed = context.gameTime(); try { device.provider.commit(device.results); commits++; device.committedResults = device.results; device.committedServerTick = preparedServerTick; } catch (RuntimeException | LinkageError error) { commitFaults.put(entry.getKey(), device.anchor); device.results = DeviceResults.unavailable(context, MeasurementStatus.ISOLATED, "Extension gameplay commit failed"); device.committedResults = device.results; device.committedServerTick = preparedServerTick; diagnostic(entry.getKey(), error); } } }
	}

	/**
	 * The network is read before removal so island discovery runs on the network the element left.
	 */
	private void remove(ApiElement element) { ElectricalNetwork network = element.network(); element.remove(); removed++; if (network != null) GlobalElectricNetworks.getWorldNetworks(level).scheduleIslandDiscovery(network); }
	/**
	 * Terminal nodes are left to the adapter; only internal nodes are removed.
	 */
	private void retire(Device device) { device.elements.values().forEach(this::remove); device.elements.clear(); for (ApiGround ground : device.grounds.values()) { ElectricalNetwork network = ground.network(); ground.remove(); if (network != null) { network.setDirty(); GlobalElectricNetworks.getWorldNetworks(level).scheduleIslandDiscovery(network); } } device.grounds.clear(); for (OwnedFloatingNode node : device.nodes.values()) if (node.endpoint instanceof ApiInternalEndpoint) node.remove(); device.results = DeviceResults.unavailable(context, MeasurementStatus.NOT_READY, "Device detached"); }
	/**
	 * Messages are cut to 2048 characters and logged only the first time they appear while held;
	 * beyond 128 entries the oldest is evicted.
	 */
	private void diagnostic(BlockPos pos, Throwable error) { String text = "API " + level.dimension().location() + " " + pos.toShortString() + ": " + error.getClass().getSimpleName() + ": " + error.getMessage(); if (text.length() > 2048) text = text.substring(0, 2048); if (errors.putIfAbsent(text, text) == null) WorldWidePowerGrid.LOGGER.warn(text); while (errors.size() > 128) errors.remove(errors.keySet().iterator().next()); }
	public List<String> diagnostics() { return List.copyOf(errors.values()); }
	public String status() { return "API devices=" + devices.size() + ", created=" + created + ", removed=" + removed + ", commits=" + commits; }
	public Object elementIdentity(BlockPos pos, String id) { Device d = devices.get(pos); return d == null ? null : d.elements.get(id); }

	/**
	 * The anchor is the block entity, or the block when there is none, seen when the device was
	 * built; prepare treats a different anchor as a new device.
	 */
	private static final class Device { final DeviceIdentity identity; ElectricalDevice provider; final Object anchor; final Map<String, OwnedFloatingNode> nodes = new LinkedHashMap<>(); final Map<String, ApiElement> elements = new HashMap<>(); final Map<String, ApiGround> grounds = new HashMap<>(); final Map<String, NodeSamples> samples = new HashMap<>(); CircuitDescription description; DeviceResults results; DeviceResults committedResults; long committed = Long.MIN_VALUE; int committedServerTick = Integer.MIN_VALUE; Device(DeviceIdentity identity, ElectricalDevice provider, Object anchor) { this.identity = identity; this.provider = provider; this.anchor = anchor; } }
	/**
	 * Holds one network's elements and node samples for the current frame, plus its substep count
	 * and invalid flag.
	 */
	private static final class NetworkWork { final List<ApiElement> elements = new ArrayList<>(); final List<NodeSamples> samples = new ArrayList<>(); int steps; boolean invalid; }
	/**
	 * Accumulates one voltage per substep and reports the last value, the mean and the root mean
	 * square. For example, readings 3 and 4 give last 4, mean 3.5 and RMS sqrt(12.5), about 3.54.
	 * Any nonconverged or non-finite reading fails the sample for the whole frame.
	 */
	private static final class NodeSamples { final OwnedFloatingNode node; double last, sum, squares; int count; boolean failed; NodeSamples(OwnedFloatingNode node) { this.node = node; } void add(boolean converged) { double v = node.getVoltage(); if (!converged || !Double.isFinite(v)) { failed = true; return; } last = v; sum += v; squares += v * v; count++; } boolean valid(TickContext c) { return !failed && count == c.substeps(); } NodeResult result() { return new NodeResult(last, sum / count, Math.sqrt(squares / count)); } }
}
