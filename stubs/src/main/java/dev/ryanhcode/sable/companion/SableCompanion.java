/* Stand-in for Sable's companion library, which cannot be had here: only what WWPG calls, written from its callers. */
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Sable's view of each level's sub-levels. Sable adds a sub-level when a structure is assembled. */
public class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();
    private final Map<Level, List<SubLevelAccess>> subLevels = new IdentityHashMap<>();

    public void addSubLevel(Level level, SubLevelAccess subLevel) {
        subLevels.computeIfAbsent(level, key -> new ArrayList<>()).add(subLevel);
    }

    public void removeSubLevel(Level level, SubLevelAccess subLevel) {
        subLevels.getOrDefault(level, new ArrayList<>()).remove(subLevel);
    }

    /** The player's eye in the world; a player standing on a sub-level is carried with it, so it is in the world too. */
    public Vec3 getEyePositionInterpolated(Player player, float partialTick) {
        return player.getEyePosition(partialTick);
    }

    /** A point inside a plot, moved to where the sub-level shows it; other points unchanged. */
    public Vec3 projectOutOfSubLevel(Level level, Vec3 point) {
        for (SubLevelAccess subLevel : subLevels(level))
            if (subLevel.plot().contains(point)) return subLevel.logicalPose().transformPosition(point);
        return point;
    }

    /** The sub-level whose plot holds the block, or null for a block of the world itself. */
    public SubLevelAccess getContaining(Level level, BlockPos pos) {
        Vec3 centre = Vec3.atCenterOf(pos);
        for (SubLevelAccess subLevel : subLevels(level))
            if (subLevel.plot().contains(centre)) return subLevel;
        return null;
    }

    /** The sub-levels shown within the world box. */
    public Iterable<SubLevelAccess> getAllIntersecting(Level level, BoundingBox3d box) {
        List<SubLevelAccess> found = new ArrayList<>();
        for (SubLevelAccess subLevel : subLevels(level))
            if (subLevel.plot().transform(subLevel.logicalPose()).intersects(box)) found.add(subLevel);
        return found;
    }

    private List<SubLevelAccess> subLevels(Level level) {
        return List.copyOf(subLevels.getOrDefault(level, List.of()));
    }
}
