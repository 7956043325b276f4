/* Stand-in for Sable's companion library, which cannot be had here: only what WWPG calls, written from its callers. */
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

/** Where a sub-level stands in the world: maps its own (plot) coordinates to world coordinates and back. */
public interface Pose3dc {
    Vec3 transformPosition(Vec3 local);

    Vec3 transformPositionInverse(Vec3 global);
}
