/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.infrastructure;

import com.george_vi.electroenergetics.simulation.WireType;

/** One wire: its type and length (blocks). Its resistance is the type's resistance per block times the length. */
public class WireData {
    private final WireType wireType;
    public final double length;

    public WireData(WireType wireType, double length) {
        this.wireType = wireType;
        this.length = length;
    }

    public WireType wireType() { return wireType; }

    public double resistance() { return wireType.getResistance() * length; }
}
