/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.bundled_wire;

import net.minecraft.core.BlockPos;

/** The termination a bundled-wire spool has selected: where it is and which side it faces. */
public record BundledWireTerminationState(BlockPos pos, boolean roll, boolean flip) {}
