/*
 * Collects add-on adapters during mod loading, then hands out sessions that replace each adapted
 * electrical property with read-only views whose values come from the adapter. `initialize` adds a
 * listener that posts the registration event and then freezes the registry. Sessions can be
 * created only after the freeze, and each gets a copy of the entries. A session captures a
 * property and its inverse into one shared Binding. Each Binding runs a strict per-tick protocol:
 * `before`/`after` for each substep in order, an optional `defer`, then exactly one `finish` (or
 * `abort`). A failure is latched, rolls adapter state back through checkpoints and zeroes the
 * parameters.
 */
package org.zalmeren.wwpg.extension;

import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;

import org.zalmeren.wwpg.api.cee.CeeElectricalParameters;
import org.zalmeren.wwpg.api.cee.CeePropertyAdapter;
import org.zalmeren.wwpg.api.cee.CeeStateCheckpoint;
import org.zalmeren.wwpg.api.cee.CeeSubstepContext;
import org.zalmeren.wwpg.api.cee.CeeSubstepResult;
import org.zalmeren.wwpg.api.cee.RegisterCeePropertyAdaptersEvent;

/**
 * Registry of add-on CEE property adapters and the per-session bindings that
 * wrap adapted properties.
 */
public final class CeeAdapters {
    /**
     * `register` rejects any type whose binary name is in this set; names are compared as strings,
     * so nested classes must use the `$` form.
     */
    private static final Set<String> NATIVE_PROPERTY_TYPES = Set.of(
        ElectricalProperties.class.getName(),
        "com.george_vi.electroenergetics.content.transmission_distribution.transformer.TransformerElectricalProperties",
        "com.george_vi.electroenergetics.foundation.electrical_properties.CapacitorProperties",
        "com.george_vi.electroenergetics.foundation.electrical_properties.InductorProperties",
        "com.george_vi.electroenergetics.foundation.electrical_properties.DiodeProperties",
        "com.george_vi.electroenergetics.foundation.electrical_properties.AccumulatorProperties",
        "com.george_vi.electroenergetics.content.creative_battery.CreativeBatteryDevice$ACSource",
        "com.george_vi.electroenergetics.content.rotor.ThreePhaseAlternatorBrushesDevice$PhaseWindingProperties",
        "com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingInvertedElectricalProperties"
    );
    private static final Registry REGISTRY = new Registry();
    /**
     * Read and written only inside the synchronized `initialize`, so the class lock guards it.
     */
    private static boolean initialized;

    private CeeAdapters() {
    }

    /**
     * Must be called once; a second call throws. Registration runs later, in work enqueued on load
     * completion. `freeze` follows the event post, so registrations made while handling the event
     * succeed and any later `register` call throws.
     */
    public static synchronized void initialize(IEventBus modBus) {
        Objects.requireNonNull(modBus, "modBus");
        if (initialized) {
            throw new IllegalStateException("WWPG CEE adapter initialization was requested twice");
        }
        initialized = true;
        modBus.addListener((FMLLoadCompleteEvent event) -> event.enqueueWork(() -> {
            ModLoader.postEventWrapContainerInModOrder(new RegisterCeePropertyAdaptersEvent(REGISTRY));
            REGISTRY.freeze();
        }));
    }

    /**
     * Throws IllegalStateException until the load-complete work has frozen the registry.
     */
    public static Session newSession() {
        return REGISTRY.newSession();
    }

    /**
     * Matches the exact class key only, so a subclass of a registered class counts as
     * unregistered.
     */
    public static boolean registered(Class<? extends ElectricalProperties> type) {
        return REGISTRY.registered(type);
    }

    /** True for a WWPG-generated compatibility wrapper, never a native property. */
    public static boolean isAdapted(ElectricalProperties properties) {
        return properties instanceof SnapshotProperties;
    }

    /**
     * One "providerId -> class name" line per registration, sorted by provider ID.
     */
    public static List<String> registrations() {
        return REGISTRY.registrations();
    }

    public static final class Registry implements RegisterCeePropertyAdaptersEvent.Registration {
        /**
         * `entries` and `owners` are updated together, which keeps the mapping one-to-one: one
         * provider per type and one type per provider.
         */
        private final Map<Class<? extends ElectricalProperties>, Entry<?>> entries = new HashMap<>();
        private final Map<String, Class<? extends ElectricalProperties>> owners = new HashMap<>();
        private boolean frozen;

        @Override
        public synchronized <T extends ElectricalProperties> void register(String providerId, Class<T> type, CeePropertyAdapter<T> adapter) {
            Objects.requireNonNull(providerId, "providerId");
            Objects.requireNonNull(type, "property class");
            Objects.requireNonNull(adapter, "adapter");
            // The ID must be `namespace:path` and at most 256 characters; "mymod:battery" passes,
            // while "MyMod:x" and "battery" fail. This check runs before the frozen check, so a
            // malformed ID gets IllegalArgumentException even after the freeze.
            if (providerId.length() > 256
                || !providerId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("CEE adapter providerId must be a namespaced lowercase ID");
            }
            if (frozen) {
                throw new IllegalStateException("CEE adapter registration is frozen: " + providerId);
            }
            if (NATIVE_PROPERTY_TYPES.contains(type.getName())) {
                throw new IllegalArgumentException("CEE property " + type.getName()
                    + " has a built-in WWPG adapter; register your add-on's own property class instead");
            }
            if (entries.containsKey(type)) {
                throw new IllegalArgumentException("CEE property " + type.getName()
                    + " already belongs to " + entries.get(type).providerId + "; cannot also register " + providerId);
            }
            if (owners.containsKey(providerId)) {
                throw new IllegalArgumentException("CEE adapter ID " + providerId
                    + " already owns " + owners.get(providerId).getName());
            }
            entries.put(type, new Entry<>(providerId, type, adapter));
            owners.put(providerId, type);
        }

        public synchronized void freeze() {
            frozen = true;
        }

        public synchronized boolean registered(Class<? extends ElectricalProperties> type) {
            return entries.containsKey(type);
        }

        public synchronized List<String> registrations() {
            return owners.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + " -> " + entry.getValue().getName())
                .toList();
        }

        public synchronized Session newSession() {
            if (!frozen) {
                throw new IllegalStateException("CEE adapters cannot be queried before registration freezes");
            }
            // The session works on its own immutable copy, taken once registration can no longer
            // change.
            return new Session(Map.copyOf(entries));
        }
    }

    public static final class Session {
        private final Map<Class<? extends ElectricalProperties>, Entry<?>> entries;
        /**
         * Keyed by identity, so an overridden `equals` on a property cannot merge two instances;
         * it holds entries for both the captured source and its inverse.
         */
        private final IdentityHashMap<ElectricalProperties, Captured> captured = new IdentityHashMap<>();

        private Session(Map<Class<? extends ElectricalProperties>, Entry<?>> entries) {
            this.entries = entries;
        }

        public boolean hasAdapters() {
            return !entries.isEmpty();
        }

        /**
         * Captures a property and its inverse together, so both orientations
         * share one binding.
         */
        public Optional<Captured> capture(ElectricalProperties source) {
            Objects.requireNonNull(source, "CEE property");
            // Capturing a source, or the inverse of one already captured, returns the stored
            // Captured; the inverse therefore yields the inverted view of the same binding.
            Captured previous = captured.get(source);
            if (previous != null) {
                return Optional.of(previous);
            }
            // Looks up the exact runtime class, which is also why the cast in `Entry.bind`
            // succeeds.
            Entry<?> entry = entries.get(source.getClass());
            if (entry == null) {
                return Optional.empty();
            }
            // Building the binding runs the adapter's checkpoint and prepare; any exception they
            // throw leaves `capture` without storing anything.
            Binding binding = entry.bind(source);
            Captured original = new Captured(binding, binding.properties(), false);
            captured.put(source, original);
            ElectricalProperties inverse = source.invert();
            // If `invert` returns the same instance, only the forward entry is stored.
            if (inverse != source) {
                captured.put(inverse, new Captured(binding, binding.invertedProperties(), true));
            }
            return Optional.of(original);
        }

        public List<Binding> bindings() {
            // `distinct` collapses the forward/inverse pair to one binding; because Binding keeps
            // identity equality, this works per instance. The order follows the identity map and
            // is unspecified.
            return captured.values().stream().map(Captured::binding).distinct().toList();
        }
    }

    /** A property together with the exact orientation that captured it. */
    public record Captured(Binding binding, ElectricalProperties properties, boolean inverted) {
    }

    private record Entry<T extends ElectricalProperties>(String providerId, Class<T> type, CeePropertyAdapter<T> adapter) {
        Binding bind(ElectricalProperties source) {
            return new TypedBinding<>(providerId, type.cast(source), adapter);
        }
    }

    public abstract static class Binding {
        private final String providerId;
        private final ElectricalProperties source;
        private final boolean dynamic;
        private final SnapshotProperties properties;
        private final SnapshotProperties invertedProperties;
        /**
         * Current values read by both snapshot views. The constructor sets them, each successful
         * `before` replaces them, and `latchFailure` zeroes them.
         */
        private CeeElectricalParameters parameters;
        /**
         * Taken when the binding is built; `finish` restores it after a failure or hold, and
         * `abort` restores it unconditionally.
         */
        private CeeStateCheckpoint tickCheckpoint;
        /**
         * Taken at the start of each `before` and cleared once the matching `after` is accepted,
         * so a rollback undoes only the substep that has not been committed.
         */
        private CeeStateCheckpoint substepCheckpoint;
        private String failureReason;
        private boolean finished;
        /**
         * Set by `defer`; after that, `before` and `after` do nothing for the rest of the tick.
         */
        private boolean held;
        /**
         * The -1 sentinels mean "none yet"; steps count from 0.
         */
        private int declaredSubsteps = -1;
        private int lastBefore = -1;
        private int lastAfter = -1;

        private Binding(String providerId, ElectricalProperties source, boolean dynamic) {
            this.providerId = providerId;
            this.source = source;
            this.dynamic = dynamic;
            this.properties = new SnapshotProperties(this, false);
            this.invertedProperties = new SnapshotProperties(this, true);
        }

        public final String providerId() {
            return providerId;
        }

        public final ElectricalProperties source() {
            return source;
        }

        public final boolean dynamic() {
            return dynamic;
        }

        public final ElectricalProperties properties() {
            return properties;
        }

        public final ElectricalProperties invertedProperties() {
            return invertedProperties;
        }

        public final boolean failed() {
            return failureReason != null;
        }

        public final Optional<String> failureReason() {
            return Optional.ofNullable(failureReason);
        }

        /**
         * The order rule makes step equal `lastBefore + 1` and, for steps after 0, requires
         * `after` to have finished the previous step. A fresh binding accepts step 0; after
         * before(0) and after(0), before(1) passes; before(1) without after(0) throws, because
         * `lastAfter` is -1, not 0. Ordering errors throw directly and are not latched.
         */
        public final void before(double previousVoltage, int step, int total, double seconds) {
            if (failed()) {
                return;
            }
            if (finished) {
                throw new IllegalStateException("CEE adapter " + providerId + " tick is already finished");
            }
            if (held) {
                return;
            }
            if (step != lastBefore + 1 || (step > 0 && lastAfter != step - 1)) {
                throw new IllegalStateException("CEE adapter " + providerId + " beforeSubstep out of order: " + step);
            }
            CeeSubstepContext context = new CeeSubstepContext(previousVoltage, step, total, seconds);
            // The first `before` fixes `total`; a later call with a different total throws.
            if (declaredSubsteps != -1 && declaredSubsteps != total) {
                throw new IllegalStateException("CEE adapter " + providerId + " changed its substep count mid-tick");
            }
            declaredSubsteps = total;
            try {
                // Taken before `beforeSubstep` runs, so a failure or `defer` can undo that
                // callback's effects.
                substepCheckpoint = Objects.requireNonNull(checkpoint(),
                    "CEE adapter " + providerId + " returned null checkpoint");
                // Non-dynamic adapters get only `prepare` for each substep, with no before/after
                // callbacks.
                if (dynamic) {
                    beforeCaptured(context);
                }
                CeeElectricalParameters next = Objects.requireNonNull(capture(),
                    "CEE adapter " + providerId + " returned null parameters");
                // `parameters` is non-null here because the constructor set it; moving to or from
                // an ideal voltage source within a tick counts as a failure.
                if (next.idealVoltageSource() != parameters.idealVoltageSource()) {
                    throw new IllegalStateException("ideal-voltage-source family changed inside an electrical tick");
                }
                parameters = next;
                lastBefore = step;
            } catch (RuntimeException | LinkageError failure) {
                latchFailure(failure);
            }
        }

        /**
         * The step must equal the last `before` step and follow `lastAfter`. A rejected substep
         * latches a failure, which restores the substep checkpoint.
         */
        public final void after(double voltage, double current, int step, int total, double seconds, boolean accepted) {
            if (failed()) {
                return;
            }
            if (finished) {
                throw new IllegalStateException("CEE adapter " + providerId + " tick is already finished");
            }
            if (held) {
                return;
            }
            if (step != lastBefore || step != lastAfter + 1) {
                throw new IllegalStateException("CEE adapter " + providerId + " afterSubstep out of order: " + step);
            }
            if (!accepted) {
                latchFailure(new IllegalStateException("electrical substep " + step + " was rejected"));
                return;
            }
            try {
                if (dynamic) {
                    afterCaptured(new CeeSubstepResult(voltage, current, step, total, seconds));
                }
                // Clearing the checkpoint commits the substep, so a later failure cannot roll back
                // past it.
                substepCheckpoint = null;
                lastAfter = step;
            } catch (RuntimeException | LinkageError failure) {
                latchFailure(failure);
            }
        }

        /**
         * Undoes the current uncommitted substep and holds the binding; `finish` then restores the
         * tick checkpoint whether the tick was accepted or not.
         */
        public final void defer() {
            if (finished) {
                throw new IllegalStateException("CEE adapter " + providerId + " tick is already finished");
            }
            if (failed() || held) {
                return;
            }
            held = true;
            restore(substepCheckpoint);
            substepCheckpoint = null;
        }

        /**
         * An accepted tick fails if held or, for dynamic adapters, if the substeps are incomplete;
         * for example, 4 declared substeps need `lastAfter == 3`. A rejected tick fails unless
         * held. Either failure or hold restores the tick checkpoint.
         */
        public final void finish(boolean acceptedTick) {
            if (finished) {
                throw new IllegalStateException("CEE adapter " + providerId + " tick was finished twice");
            }
            if (acceptedTick && held && !failed()) {
                latchFailure(new IllegalStateException("held electrical tick cannot be accepted"));
            }
            if (acceptedTick && !failed() && dynamic
                && (declaredSubsteps < 1 || lastAfter != declaredSubsteps - 1)) {
                latchFailure(new IllegalStateException("electrical tick did not complete its declared substeps"));
            }
            if (!acceptedTick && !failed() && !held) {
                latchFailure(new IllegalStateException("electrical tick was rejected"));
            }
            if (failed() || held) {
                restore(tickCheckpoint);
                tickCheckpoint = null;
            }
            substepCheckpoint = null;
            finished = true;
        }

        /**
         * Rolls back without latching a failure; unlike `restore`, an exception from the
         * checkpoint propagates to the caller.
         */
        public void abort() {
            CeeStateCheckpoint saved = tickCheckpoint;
            tickCheckpoint = null;
            substepCheckpoint = null;
            finished = true;
            if (saved != null) {
                saved.restore();
            }
        }

        /**
         * Keeps only the first failure message, but it restores and zeroes on every call. Zeroed
         * parameters keep the ideal-source flag, so the source family never changes mid-tick.
         */
        private void latchFailure(Throwable failure) {
            if (failureReason == null) {
                failureReason = bounded("CEE adapter " + providerId + ": "
                    + failure.getClass().getSimpleName() + ": "
                    + Objects.toString(failure.getMessage(), "callback failed"));
            }
            restore(substepCheckpoint);
            substepCheckpoint = null;
            boolean ideal = parameters != null && parameters.idealVoltageSource();
            parameters = new CeeElectricalParameters(0.0, 0.0, 0.0, ideal);
        }

        private void restore(CeeStateCheckpoint saved) {
            if (saved == null) {
                return;
            }
            try {
                saved.restore();
            } catch (RuntimeException | LinkageError failure) {
                // A restore failure is appended to the existing reason, or becomes the reason, so
                // `failed()` is true afterwards in either case.
                failureReason = bounded(Objects.toString(failureReason, "CEE adapter " + providerId + " rollback failed")
                    + "; checkpoint restore failed: "
                    + failure.getClass().getSimpleName() + ": "
                    + Objects.toString(failure.getMessage(), "no detail"));
            }
        }

        private static String bounded(String message) {
            // Caps failure messages at 1024 characters.
            return message.length() <= 1024 ? message : message.substring(0, 1024);
        }

        /**
         * Takes a checkpoint, reads the initial parameters, then restores, so side effects of
         * `prepare` are undone. If `prepare` throws, the restore still runs and the exception
         * propagates. The checkpoint stays stored for later rollbacks.
         */
        protected final void initializeParameters() {
            tickCheckpoint = Objects.requireNonNull(checkpoint(),
                "CEE adapter " + providerId + " returned null checkpoint");
            try {
                parameters = Objects.requireNonNull(capture(),
                    "CEE adapter " + providerId + " returned null parameters");
            } finally {
                tickCheckpoint.restore();
            }
        }

        protected abstract CeeElectricalParameters capture();

        protected abstract CeeStateCheckpoint checkpoint();

        protected abstract void beforeCaptured(CeeSubstepContext context);

        protected abstract void afterCaptured(CeeSubstepResult result);
    }

    private static final class TypedBinding<T extends ElectricalProperties> extends Binding {
        private final T typedSource;
        private final CeePropertyAdapter<T> adapter;

        private TypedBinding(String providerId, T source, CeePropertyAdapter<T> adapter) {
            super(providerId, source, adapter.dynamic());
            this.typedSource = source;
            this.adapter = adapter;
            // Must come after the field assignments, since `capture` and `checkpoint` read
            // `typedSource` and `adapter`.
            initializeParameters();
        }

        @Override
        protected CeeElectricalParameters capture() {
            return adapter.prepare(typedSource);
        }

        @Override
        protected CeeStateCheckpoint checkpoint() {
            return adapter.checkpoint(typedSource);
        }

        @Override
        protected void beforeCaptured(CeeSubstepContext context) {
            adapter.beforeSubstep(typedSource, context);
        }

        @Override
        protected void afterCaptured(CeeSubstepResult result) {
            adapter.afterSubstep(typedSource, result);
        }
    }

    /**
     * Read-only view of a binding's current parameters, in forward or
     * inverted orientation.
     */
    private static final class SnapshotProperties extends ElectricalProperties {
        /**
         * Every getter reads `binding.parameters` at call time, so both views reflect each
         * substep's newly prepared values.
         */
        private final Binding binding;
        private final boolean inverted;

        private SnapshotProperties(Binding binding, boolean inverted) {
            // The values passed here go unused by the getters below, which read from the binding
            // instead.
            super(1.0, 0.0, 0.0);
            this.binding = binding;
            this.inverted = inverted;
        }

        public double resistance() {
            // Zero conductance is reported as 1e11 ohms; otherwise it is the reciprocal, for
            // example 0.5 S gives 2.0 ohms.
            return conductance() == 0.0 ? 1.0e11 : 1.0 / conductance();
        }

        @Override
        public double conductance() {
            return binding.parameters.conductanceSiemens();
        }

        @Override
        public double currentSource() {
            // The inverted view negates both source terms, while conductance is the same in both
            // orientations.
            return (inverted ? -1 : 1) * binding.parameters.currentSourceAmps();
        }

        @Override
        public double voltageSource() {
            return (inverted ? -1 : 1) * binding.parameters.voltageSourceVolts();
        }

        @Override
        public boolean isVoltageSource() {
            return binding.parameters.idealVoltageSource();
        }

        @Override
        public boolean isCurrentSource() {
            return currentSource() != 0.0;
        }

        public boolean isSimpleResistor() {
            return !isVoltageSource() && !isCurrentSource();
        }

        @Override
        public ElectricalProperties invert() {
            // Switches between the binding's two views, so inverting twice returns the original
            // instance.
            return inverted ? binding.properties : binding.invertedProperties;
        }

        @Override
        public boolean equals(Object other) {
            // Identity equality keeps the forward and inverted views distinct as keys, even when
            // their values match.
            return other == this;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }
    }
}
