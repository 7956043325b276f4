/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics;

import java.util.Map;
import java.util.function.Supplier;

import com.george_vi.electroenergetics.simulation.WireType;

/** CEE's wire types, by id. */
public final class CEEWireTypes {
    private static final WireType COPPER_TYPE = new WireType("copper", 0.01, 32.0, () -> CEEItems.COPPER_WIRE_SPOOL.get());
    public static final Supplier<WireType> COPPER = () -> COPPER_TYPE;
    private static final Map<String, WireType> BY_ID = Map.of(COPPER_TYPE.getId(), COPPER_TYPE);

    private CEEWireTypes() {}

    public static WireType byId(String id) {
        WireType type = BY_ID.get(id);
        if (type == null) throw new IllegalArgumentException("Unknown CEE wire type " + id);
        return type;
    }
}
