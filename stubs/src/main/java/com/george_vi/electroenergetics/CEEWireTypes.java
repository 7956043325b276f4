/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics;

import java.util.Map;
import java.util.function.Supplier;

import com.george_vi.electroenergetics.simulation.WireType;

/** CEE's wire types, by id. */
public final class CEEWireTypes {
    private static final WireType COPPER_TYPE = new WireType("copper", 0.01, 32.0, 50.0, false,
            () -> CEEItems.COPPER_WIRE_SPOOL.get(), () -> CEEItems.COPPER_WIRE_SPOOL.get());
    /** A two-conductor cable between bundled-wire terminations; it comes off as an empty spool. */
    private static final WireType DUPLEX_TYPE = new WireType("duplex", 0.02, 24.0, 20.0, true,
            () -> CEEItems.EMPTY_SPOOL.get(), () -> CEEItems.EMPTY_SPOOL.get());
    /** One conductor of a bundled cable. */
    private static final WireType BUNDLE_CONDUCTOR_TYPE = new WireType("bundle_conductor", 0.02, 24.0, 20.0, false,
            () -> CEEItems.INSULATED_WIRE.get(), () -> CEEItems.INSULATED_WIRE.get());
    public static final Supplier<WireType> COPPER = () -> COPPER_TYPE;
    public static final Supplier<WireType> DUPLEX = () -> DUPLEX_TYPE;
    public static final Supplier<WireType> BUNDLE_CONDUCTOR = () -> BUNDLE_CONDUCTOR_TYPE;
    private static final Map<String, WireType> BY_ID = Map.of(COPPER_TYPE.getId(), COPPER_TYPE,
            DUPLEX_TYPE.getId(), DUPLEX_TYPE, BUNDLE_CONDUCTOR_TYPE.getId(), BUNDLE_CONDUCTOR_TYPE);

    private CEEWireTypes() {}

    public static WireType byId(String id) {
        WireType type = BY_ID.get(id);
        if (type == null) throw new IllegalArgumentException("Unknown CEE wire type " + id);
        return type;
    }
}
