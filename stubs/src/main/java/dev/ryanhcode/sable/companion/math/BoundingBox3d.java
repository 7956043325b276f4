/* Stand-in for Sable's companion library, which cannot be had here: only what WWPG calls, written from its callers. */
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

/** An axis-aligned box spanned by two corners in any order. */
public final class BoundingBox3d {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox3d(Vec3 a, Vec3 b) {
        minX = Math.min(a.x, b.x);
        minY = Math.min(a.y, b.y);
        minZ = Math.min(a.z, b.z);
        maxX = Math.max(a.x, b.x);
        maxY = Math.max(a.y, b.y);
        maxZ = Math.max(a.z, b.z);
    }

    public BoundingBox3d expand(double amount) {
        return new BoundingBox3d(new Vec3(minX - amount, minY - amount, minZ - amount),
                new Vec3(maxX + amount, maxY + amount, maxZ + amount));
    }

    public boolean contains(Vec3 point) {
        return point.x >= minX && point.x <= maxX && point.y >= minY && point.y <= maxY && point.z >= minZ && point.z <= maxZ;
    }

    public boolean intersects(BoundingBox3d other) {
        return minX <= other.maxX && maxX >= other.minX && minY <= other.maxY && maxY >= other.minY
                && minZ <= other.maxZ && maxZ >= other.minZ;
    }

    /** The world box around this plot box placed by the pose. */
    public BoundingBox3d transform(Pose3dc pose) {
        BoundingBox3d box = null;
        for (int corner = 0; corner < 8; corner++) {
            Vec3 point = pose.transformPosition(new Vec3((corner & 1) == 0 ? minX : maxX,
                    (corner & 2) == 0 ? minY : maxY, (corner & 4) == 0 ? minZ : maxZ));
            box = box == null ? new BoundingBox3d(point, point) : box.include(point);
        }
        return box;
    }

    private BoundingBox3d include(Vec3 point) {
        return new BoundingBox3d(new Vec3(Math.min(minX, point.x), Math.min(minY, point.y), Math.min(minZ, point.z)),
                new Vec3(Math.max(maxX, point.x), Math.max(maxY, point.y), Math.max(maxZ, point.z)));
    }
}
