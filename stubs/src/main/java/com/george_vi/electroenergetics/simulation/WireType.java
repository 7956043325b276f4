/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/**
 * A kind of wire: its resistance per block of length, its longest span, its current rating, the spool it comes
 * on and what a removed wire gives back. A bundled type is a cable whose conductors are simulated, not itself.
 */
public class WireType {
    private final String id;
    private final double resistance, maxLength, maxCurrent;
    private final boolean bundled;
    private final Supplier<Item> spool, drops;

    public WireType(String id, double resistance, double maxLength, double maxCurrent, boolean bundled,
                    Supplier<Item> spool, Supplier<Item> drops) {
        this.id = id;
        this.resistance = resistance;
        this.maxLength = maxLength;
        this.maxCurrent = maxCurrent;
        this.bundled = bundled;
        this.spool = spool;
        this.drops = drops;
    }

    public String getId() { return id; }

    /** Ohms per block. */
    public double getResistance() { return resistance; }

    public double getMaxLength() { return maxLength; }

    /** Amperes it carries without overheating. */
    public double getMaxCurrent() { return maxCurrent; }

    public boolean isBundled() { return bundled; }

    public Item getSpooledItem() { return spool.get(); }

    /** What a removed wire gives back. */
    public Item getDrops() { return drops.get(); }
}
