/*
 * Finds the nearest wire terminal along the player's look ray when that ray may pass between the
 * world and moving sub-levels. The ray is built once in world space and clipped at the original
 * block hit. It is then re-expressed in the local frame of each candidate: the sub-level holding
 * the original block, the plain world, and every sub-level whose box meets the ray.
 * CeeTerminalPicking searches each candidate, each hit is mapped back to world space, and the
 * smallest squared distance wins, with the original result kept when nothing is found.
 */
package org.zalmeren.wwpg.compat.sable;

import dev.ryanhcode.sable.companion.ClientSubLevelAccess;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.zalmeren.wwpg.wiring.CeeTerminalPicking;

/**
 * Chooses wire terminals across a ship seam using one authoritative world-space
 * point and depth for every SubLevel candidate.
 */
public final class SableTerminalPicking {
    private SableTerminalPicking() {
    }

    /**
     * Uses the shared companion instance; the overload below takes it as a parameter.
     */
    public static HitResult pick(Player player, double maxDistance, float partialTick, HitResult original) {
        return pick(player, maxDistance, partialTick, original, SableCompanion.INSTANCE);
    }

    public static HitResult pick(Player player, double maxDistance, float partialTick, HitResult original,
                          SableCompanion sable) {
        // Entity hits keep priority, and a zero, negative, infinite or NaN reach leaves nothing to
        // search.
        if (original.getType() == HitResult.Type.ENTITY || maxDistance <= 0.0 || !Double.isFinite(maxDistance)) {
            return original;
        }
        Level level = player.level();
        Vec3 globalStart = sable.getEyePositionInterpolated(player, partialTick);
        Vec3 globalEnd = globalStart.add(player.getViewVector(partialTick).scale(maxDistance));
        // An eye inside a sub-level is moved into world space, so every later comparison uses one
        // frame.
        globalStart = sable.projectOutOfSubLevel(level, globalStart);
        globalEnd = sable.projectOutOfSubLevel(level, globalEnd);
        if (!Double.isFinite(globalStart.distanceToSqr(globalEnd))) {
            return original;
        }

        // Only a block hit has a containing sub-level; misses and hits in the world itself give
        // null.
        SubLevelAccess container = original instanceof BlockHitResult block && original.getType() == HitResult.Type.BLOCK
                ? sable.getContaining(level, block.getBlockPos())
                : null;
        Pose3dc containerPose = pose(container, partialTick);
        // The original hit point, taken to world space with its container's pose, becomes the far
        // limit for every other candidate.
        Vec3 blockLimit = original.getType() == HitResult.Type.BLOCK
                ? global(containerPose, original.getLocation())
                : globalEnd;
        if (!CeeTerminalPicking.withinRay(globalStart, globalEnd, blockLimit)) {
            return original;
        }

        // Insertion order tries the container first and the world second; when the container is
        // null the set keeps a single null entry.
        LinkedHashSet<SubLevelAccess> targets = new LinkedHashSet<>();
        targets.add(container);
        targets.add(null);
        BoundingBox3d box = new BoundingBox3d(globalStart, blockLimit).expand(1.0);
        for (SubLevelAccess intersecting : sable.getAllIntersecting(level, box)) {
            targets.add(intersecting);
        }

        HitResult best = original;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (SubLevelAccess target : targets) {
            Pose3dc pose = target == container ? containerPose : pose(target, partialTick);
            Vec3 start = local(pose, globalStart);
            // Only the container searches the full reach, using its own original hit as the
            // blocking terrain; other targets stop at the original block's point behind a
            // synthetic miss placed there.
            Vec3 end = local(pose, target == container ? globalEnd : blockLimit);
            HitResult terrain = target == container ? original
                    : BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
            if (!CeeTerminalPicking.withinRay(start, end, end)) {
                continue;
            }

            HitResult local = CeeTerminalPicking.pick(player, start, end, terrain);
            // Getting the terrain object back unchanged means no terminal was found on this
            // target.
            if (local == terrain || local.getType() != HitResult.Type.BLOCK) {
                continue;
            }

            Vec3 global = global(pose, local.getLocation());
            if (!CeeTerminalPicking.withinRay(globalStart, globalEnd, global)) {
                continue;
            }
            double distance = globalStart.distanceToSqr(global);
            if (distance < bestDistance) {
                // The winner is stored in its own local frame; the world-space point is used only
                // for the distance comparison.
                best = local;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static Pose3dc pose(SubLevelAccess target, float partialTick) {
        // Client accesses use the render pose interpolated by partialTick, others their logical
        // pose; a null target is the world and has no pose.
        return target instanceof ClientSubLevelAccess client ? client.renderPose(partialTick)
                : target == null ? null : target.logicalPose();
    }

    private static Vec3 local(Pose3dc pose, Vec3 point) {
        // A null pose acts as the identity, so world points pass through unchanged.
        return pose == null ? point : pose.transformPositionInverse(point);
    }

    private static Vec3 global(Pose3dc pose, Vec3 point) {
        return pose == null ? point : pose.transformPosition(point);
    }
}
