/*
 * Caches the node positions of electrical device blocks by BlockState. Only exact block classes in
 * a fixed list are cached, and only when they override getNodePositions themselves and inherit
 * isNodeAccessible from ElectricalDeviceBlock. snapshot answers only on the server thread and
 * keeps one cache per thread in a ThreadLocal. It returns null whenever the caller must compute
 * the geometry itself. reportAndClear logs the thread's counters and drops its cache, so the next
 * snapshot starts empty.
 */
package org.zalmeren.wwpg.experimental;

import com.george_vi.electroenergetics.content.bulb.BulbBlock;
import com.george_vi.electroenergetics.content.connector.ConnectorBlock;
import com.george_vi.electroenergetics.content.connector.InsulatorBlock;
import com.george_vi.electroenergetics.content.creative_battery.CreativeBatteryBlock;
import com.george_vi.electroenergetics.content.electronic_components.capacitor.CapacitorBlock;
import com.george_vi.electroenergetics.content.electronic_components.inductor.InductorBlock;
import com.george_vi.electroenergetics.content.electronic_components.resistor.ResistorBlock;
import com.george_vi.electroenergetics.content.fuse.FuseBlock;
import com.george_vi.electroenergetics.content.resistive_heater.ResistiveHeaterBlock;
import com.george_vi.electroenergetics.content.transmission_distribution.transformer.TransformerBlock;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.zalmeren.wwpg.WorldWidePowerGrid;

/** Caches node geometry per blockstate for reviewed device blocks whose geometry depends only on the state. */
public final class CeeStateGeometry {
    /**
     * Parsed with Boolean.parseBoolean, so any value other than a case-insensitive "true" turns
     * the cache off.
     */
    public static final boolean ENABLED = Boolean.parseBoolean(
            System.getProperty("wwpg.experimental.ceeStateGeometry", "true"));
    /**
     * Per-thread limit on cached states; once it is reached, new states count as fallback and are
     * not stored, but existing entries still hit.
     */
    private static final int MAX_STATES = 2_048;
    private static final Set<Class<?>> REVIEWED = Set.of(
            ResistorBlock.class, CapacitorBlock.class, InductorBlock.class, CreativeBatteryBlock.class,
            TransformerBlock.class, ResistiveHeaterBlock.class, ConnectorBlock.class, InsulatorBlock.class,
            BulbBlock.class, FuseBlock.class);
    /**
     * Computed once per class. A subclass of a listed block is rejected because membership is
     * exact. getMethod returns the most specific public method, so the declaring-class checks find
     * where each method is really implemented. A missing method or a reflection error gives false.
     */
    private static final ClassValue<Boolean> STATE_ONLY = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) {
            if (!REVIEWED.contains(type)) return false;
            try {
                return type.getMethod("getNodePositions", Level.class, BlockPos.class, BlockState.class)
                        .getDeclaringClass() == type
                        && type.getMethod("isNodeAccessible", Level.class, BlockPos.class, BlockState.class, int.class)
                        .getDeclaringClass() == ElectricalDeviceBlock.class;
            } catch (ReflectiveOperationException | SecurityException error) {
                return false;
            }
        }
    };

    /**
     * positions is an unmodifiable copy sorted by node id; nativeIds holds the same keys as a
     * fastutil int set.
     */
    public record Snapshot(Map<Integer, Vec3> positions, IntSet nativeIds) {}
    private CeeStateGeometry() {}

    public static boolean stateOnly(Class<?> type) { return STATE_ONLY.get(type); }

    private static final class State {
        /**
         * States are matched by reference, not by equals.
         */
        final Map<BlockState, Snapshot> values = new IdentityHashMap<>();
        long requests, hits, builds, fallback;
    }

    private static final ThreadLocal<State> CACHE = ThreadLocal.withInitial(State::new);

    /** Returns null when disabled, off the server thread, or when the state cannot be cached. */
    public static Snapshot snapshot(ElectricalDeviceBlock<?> block, Level level, BlockPos pos, BlockState state) {
        if (!ENABLED || !(level instanceof ServerLevel server) || !server.getServer().isSameThread()) return null;
        State cache = CACHE.get();
        cache.requests++;
        // A state whose block is not the given block, or whose block class fails the state-only
        // check, is counted as fallback rather than cached.
        if (state.getBlock() != block || !stateOnly(block.getClass())) {
            cache.fallback++;
            return null;
        }
        Snapshot found = cache.values.get(state);
        if (found != null) {
            cache.hits++;
            return found;
        }
        if (cache.values.size() >= MAX_STATES) {
            cache.fallback++;
            return null;
        }
        // The map is built from the first position requested and then reused for the same state at
        // any position, which is why only state-only classes qualify; the TreeMap copy fixes the
        // key order and detaches the cache from the block's own map.
        Map<Integer, Vec3> positions = Collections.unmodifiableMap(
                new TreeMap<>(block.getNodePositions(level, pos, state)));
        IntSet ids = IntSets.unmodifiable(new IntOpenHashSet(positions.keySet()));
        found = new Snapshot(positions, ids);
        cache.values.put(state, found);
        cache.builds++;
        return found;
    }

    public static void reportAndClear() {
        if (ENABLED) {
            State cache = CACHE.get();
            WorldWidePowerGrid.LOGGER.info(
                    "WWPG experimental CEE state geometry: requests={}, hits={}, builds={}, fallback={}, states={}",
                    cache.requests, cache.hits, cache.builds, cache.fallback, cache.values.size());
        }
        // The ThreadLocal is removed even when disabled, so the thread always releases its cache.
        CACHE.remove();
    }
}
