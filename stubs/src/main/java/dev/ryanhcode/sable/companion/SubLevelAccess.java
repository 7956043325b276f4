/* Stand-in for Sable's companion library, which cannot be had here: only what WWPG calls, written from its callers. */
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

/**
 * A sub-level (a moving structure): its blocks stay in the level inside its plot, a box far from where it is seen,
 * and its pose places the plot in the world.
 */
public interface SubLevelAccess {
    Pose3dc logicalPose();

    /** The plot's box, in level coordinates. */
    BoundingBox3d plot();
}
