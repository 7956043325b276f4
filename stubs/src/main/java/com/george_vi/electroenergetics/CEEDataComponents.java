/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics;

import com.george_vi.electroenergetics.content.bundled_wire.BundledWireTerminationState;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;

import net.minecraft.core.component.DataComponentType;

/** Data CEE keeps on item stacks. */
public final class CEEDataComponents {
    /** The node a wire spool has selected, waiting for the other end. */
    public static final DataComponentType<InWorldNode> SELECTED_NODE = DataComponentType.<InWorldNode>builder().build();
    /** The termination a bundled-wire spool has selected. */
    public static final DataComponentType<BundledWireTerminationState> SELECTED_WIRE_TERMINATION =
            DataComponentType.<BundledWireTerminationState>builder().build();

    private CEEDataComponents() {}
}
