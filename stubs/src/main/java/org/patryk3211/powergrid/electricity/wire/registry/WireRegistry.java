/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.wire.registry;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** The kinds of wire, by the item that lays them. */
public final class WireRegistry {
    private static final Map<Item, WireType> TYPES = new IdentityHashMap<>();

    private WireRegistry() {}

    /** A kind of wire: its resistance per block of length, and the longest span it may have. */
    public record WireType(double resistancePerBlock, double maxLength) {
        /** The resistance of a span; a span shorter than a block counts as one block. */
        public double resistance(double length) {
            return resistancePerBlock * Math.max(1, length);
        }
    }

    public static synchronized void register(Item item, WireType type) {
        TYPES.put(item, type);
    }

    /** The kind of wire an item lays, or null if it lays none. */
    public static synchronized WireType forItem(Level level, Item item) {
        return TYPES.get(item);
    }
}
