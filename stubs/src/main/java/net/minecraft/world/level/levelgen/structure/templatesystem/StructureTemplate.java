/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A saved structure: its size, its blocks and its entities (positions relative to its corner), taken from a box of a
 * level by {@link #fillFromWorld}. Placing flips a position,
 * then turns it about the pivot. A block at b is flipped to -b on that axis and turned clockwise to
 * (px + pz - bz, by, pz - px + bx); a point inside blocks is flipped about 0.5 and turned about the pivot block's
 * centre, so it stays inside the block its block went to.
 */
public class StructureTemplate {
    private Vec3i size = new Vec3i(0, 0, 0);
    /**
     * Each position keeps only its block state, unlike Minecraft, whose template also saves a
     * block entity's data with its block.
     */
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final List<StructureEntityInfo> entityInfoList = new ArrayList<>();

    /**
     * Takes the box's blocks (but air and toIgnore) and, if asked, its entities that have a registered type, each
     * saved with its type's id and without its UUID, so every placed copy is a new entity.
     */
    public void fillFromWorld(Level level, BlockPos corner, Vec3i size, boolean withEntities, Block toIgnore) {
        this.size = size;
        blocks.clear();
        entityInfoList.clear();
        for (BlockPos pos : BlockPos.betweenClosed(corner, corner.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1))) {
            BlockState state = level.getBlockState(pos);
            // Air is dropped here, unlike Minecraft, which keeps air blocks and skips only the
            // toIgnore block.
            if (!state.isAir() && (toIgnore == null || !state.is(toIgnore))) blocks.put(pos.subtract(corner).immutable(), state);
        }
        if (!withEntities) return;
        AABB box = new AABB(corner.getX(), corner.getY(), corner.getZ(),
                corner.getX() + size.getX(), corner.getY() + size.getY(), corner.getZ() + size.getZ());
        // Every entity in the box is taken here, players too, unlike Minecraft, which leaves out
        // players.
        for (Entity entity : level.getEntitiesOfClass(Entity.class, box)) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            if (id == null) continue;
            CompoundTag nbt = entity.saveWithoutId(new CompoundTag());
            nbt.remove("UUID");
            nbt.putString("id", id.toString());
            Vec3 pos = entity.position().subtract(Vec3.atLowerCornerOf(corner));
            entityInfoList.add(new StructureEntityInfo(pos, BlockPos.containing(pos), nbt));
        }
    }

    public Vec3i getSize() { return size; }

    /** The blocks by position relative to the corner. */
    public Map<BlockPos, BlockState> blocks() { return Collections.unmodifiableMap(blocks); }

    public List<StructureEntityInfo> entityInfos() { return Collections.unmodifiableList(entityInfoList); }

    /** An entity of the structure: where it is (relative, or placed), its block, and its saved data. */
    public static class StructureEntityInfo {
        public final Vec3 pos;
        public final BlockPos blockPos;
        public final CompoundTag nbt;

        public StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {
            this.pos = pos;
            this.blockPos = blockPos;
            this.nbt = nbt;
        }
    }

    /** The entities as placed at the anchor: each moved into place, then through the settings' processors in order. */
    public List<StructureEntityInfo> processEntityInfos(LevelReader world, BlockPos anchor, StructurePlaceSettings settings) {
        List<StructureEntityInfo> placed = new ArrayList<>();
        for (StructureEntityInfo original : entityInfoList) {
            Vec3 pos = transform(original.pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot())
                    .add(Vec3.atLowerCornerOf(anchor));
            BlockPos block = calculateRelativePosition(settings, original.blockPos);
            StructureEntityInfo info = new StructureEntityInfo(pos,
                    new BlockPos(block.getX() + anchor.getX(), block.getY() + anchor.getY(), block.getZ() + anchor.getZ()), original.nbt);
            for (StructureProcessor processor : settings.getProcessors()) {
                if (info == null) break;
                info = processor.processEntity(world, anchor, original, info, settings, this);
            }
            if (info != null) placed.add(info);
        }
        return placed;
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (settings.getMirror() == Mirror.LEFT_RIGHT) z = -z;
        else if (settings.getMirror() == Mirror.FRONT_BACK) x = -x;
        int px = settings.getRotationPivot().getX(), pz = settings.getRotationPivot().getZ();
        for (int turn = 0; turn < settings.getRotation().quarterTurns(); turn++) {
            int turned = px + pz - z;
            z = pz - px + x;
            x = turned;
        }
        return new BlockPos(x, y, z);
    }

    public static Vec3 transform(Vec3 point, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = point.x, y = point.y, z = point.z;
        if (mirror == Mirror.LEFT_RIGHT) z = 1 - z;
        else if (mirror == Mirror.FRONT_BACK) x = 1 - x;
        double cx = pivot.getX() + 0.5, cz = pivot.getZ() + 0.5;
        for (int turn = 0; turn < rotation.quarterTurns(); turn++) {
            double turned = cx - (z - cz);
            z = cz + (x - cx);
            x = turned;
        }
        return new Vec3(x, y, z);
    }
}
