/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.base;

import net.minecraft.world.phys.Vec3;

/** Where a terminal sits on its block, in the block's own coordinates. */
public interface ITerminalPlacement {
    /** Whether a point (block coordinates) touches the terminal. */
    boolean check(Vec3 point);

    Vec3 getOrigin();
}
