/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.collections;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;

import org.patryk3211.powergrid.electricity.wire.WireConnection;

/** The data PG's items carry. */
public final class ModdedDataComponents {
    private static final DataComponentType<WireConnection> CONNECTION = DataComponentType.<WireConnection>builder().build();

    /** The endpoint a wire item was first clicked on. */
    public static final Supplier<DataComponentType<WireConnection>> CONNECTION_DATA = () -> CONNECTION;

    private ModdedDataComponents() {}
}
