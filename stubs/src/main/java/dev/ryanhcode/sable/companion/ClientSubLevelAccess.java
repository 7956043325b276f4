/* Stand-in for Sable's companion library, which cannot be had here: only what WWPG calls, written from its callers. */
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.Pose3dc;

/** A sub-level as the client draws it: between two ticks it is shown at an interpolated pose. */
public interface ClientSubLevelAccess extends SubLevelAccess {
    Pose3dc renderPose(float partialTick);
}
