/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.wire;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.patryk3211.powergrid.electricity.wire.registry.WireRegistry;

/** Something that lays wires. */
public interface IWire {
    /** Whether the item lays a kind of wire. */
    static boolean isWire(Level level, Item item) {
        return WireRegistry.forItem(level, item) != null;
    }
}
