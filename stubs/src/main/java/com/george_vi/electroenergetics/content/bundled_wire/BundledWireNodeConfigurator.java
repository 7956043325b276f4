/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.bundled_wire;

import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;

import net.minecraft.core.BlockPos;

/**
 * Node ids of a bundled-wire termination: per side (roll, flip) a cable node (index 0) and its conductors
 * (index 1 and 2), numbered {@code 100 + side * 10 + index}.
 */
public final class BundledWireNodeConfigurator {
    public static final int CONDUCTORS = 2;

    private BundledWireNodeConfigurator() {}

    public static InWorldNode getWireNodeFor(BlockPos pos, boolean roll, boolean flip, int index) {
        int side = (flip ? 2 : 0) + (roll ? 1 : 0);
        return new InWorldNode(100 + side * 10 + index, pos.immutable());
    }

    /** The node the cable itself ends at. */
    public static InWorldNode getCableNodeFor(BlockPos pos, boolean roll, boolean flip) {
        return getWireNodeFor(pos, roll, flip, 0);
    }
}
