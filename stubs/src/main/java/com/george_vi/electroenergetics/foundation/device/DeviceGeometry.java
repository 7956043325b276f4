/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation.device;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Node layouts of the simple device blocks, relative to the block's lower corner. */
public final class DeviceGeometry {
    /** Node 0 on the west half of the top face, node 1 on the east half. */
    public static final Map<Integer, Vec3> TWO_NODES = Map.of(0, new Vec3(0.25, 1.0, 0.5), 1, new Vec3(0.75, 1.0, 0.5));
    /** One node at the middle of the top face. */
    public static final Map<Integer, Vec3> ONE_NODE = Map.of(0, new Vec3(0.5, 1.0, 0.5));
    /** Primary nodes 0 and 1 on the west side, secondary nodes 2 and 3 on the east side. */
    public static final Map<Integer, Vec3> FOUR_NODES = Map.of(0, new Vec3(0.0, 0.75, 0.25), 1, new Vec3(0.0, 0.75, 0.75),
            2, new Vec3(1.0, 0.75, 0.25), 3, new Vec3(1.0, 0.75, 0.75));

    private DeviceGeometry() {}
}
