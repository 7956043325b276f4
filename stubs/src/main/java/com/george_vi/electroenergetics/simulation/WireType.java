/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** A kind of wire: its resistance per block of length, its longest span, and the spool it comes on. */
public class WireType {
    private final String id;
    private final double resistance, maxLength;
    private final Supplier<Item> spool;

    public WireType(String id, double resistance, double maxLength, Supplier<Item> spool) {
        this.id = id;
        this.resistance = resistance;
        this.maxLength = maxLength;
        this.spool = spool;
    }

    public String getId() { return id; }

    /** Ohms per block. */
    public double getResistance() { return resistance; }

    public double getMaxLength() { return maxLength; }

    public Item getSpooledItem() { return spool.get(); }

    /** What a removed wire gives back. */
    public Item getDrops() { return spool.get(); }
}
