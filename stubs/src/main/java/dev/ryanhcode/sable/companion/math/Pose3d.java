/* Stand-in for Sable's companion library, which cannot be had here: only what WWPG calls, written from its callers. */
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

/** A pose: the plot point {@code pivot} stands at {@code position}, turned by {@code yaw} degrees about the vertical. */
public record Pose3d(Vec3 pivot, Vec3 position, double yaw) implements Pose3dc {
    @Override
    public Vec3 transformPosition(Vec3 local) {
        return position.add(rotate(local.subtract(pivot), yaw));
    }

    @Override
    public Vec3 transformPositionInverse(Vec3 global) {
        return pivot.add(rotate(global.subtract(position), -yaw));
    }

    private static Vec3 rotate(Vec3 v, double degrees) {
        double c = Math.cos(Math.toRadians(degrees)), s = Math.sin(Math.toRadians(degrees));
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }
}
