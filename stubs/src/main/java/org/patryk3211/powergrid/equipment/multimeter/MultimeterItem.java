/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.equipment.multimeter;

import net.minecraft.world.item.Item;

/** PG's probe: a meter held against terminals. */
public class MultimeterItem extends Item {
    public MultimeterItem(Properties properties) { super(properties); }
}
