/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Something in a level that is not a block: an id, a position, and saved data that its chunk keeps while it is
 * unloaded. Added with {@code level.addFreshEntity}; gone once removed.
 */
public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private RemovalReason removalReason;
    private float xRot, yRot;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }

    public UUID getUUID() { return uuid; }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public void setPos(double x, double y, double z) { setPos(new Vec3(x, y, z)); }
    public void setPos(Vec3 position) { this.position = position; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }

    /** Rotation in degrees: yRot 0 looks to +Z and 90 to -X; a positive xRot looks down. */
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }

    /** How high above its position it sees from. */
    public double getEyeHeight() { return 0; }

    /**
     * Ignores partialTick and stands at the eye height above the current position; Minecraft
     * interpolates from the previous tick's position.
     */
    public Vec3 getEyePosition(float partialTick) { return position.add(0, getEyeHeight(), 0); }

    /** The unit vector it looks along. */
    public Vec3 getViewVector(float partialTick) {
        // Uses the current rotation and ignores partialTick, where Minecraft interpolates the
        // rotation between ticks.
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * The first block it looks at within the distance (every block that is not air is a full cube here), hit on the
     * face the ray enters; else a miss at the end of the ray.
     */
    public HitResult pick(double distance, float partialTicks, boolean hitFluids) {
        // Ignores hitFluids and treats every non-air block as a full cube, unlike Minecraft, which
        // clips against each block's shape and can stop at fluids.
        Vec3 from = getEyePosition(partialTicks);
        Vec3 ray = getViewVector(partialTicks).scale(distance);
        int[] block = {(int) Math.floor(from.x), (int) Math.floor(from.y), (int) Math.floor(from.z)};
        double[] start = {from.x, from.y, from.z}, length = {ray.x, ray.y, ray.z}, next = new double[3], delta = new double[3];
        int[] step = new int[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = length[axis] > 0 ? 1 : length[axis] < 0 ? -1 : 0;
            delta[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(length[axis]);
            next[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY
                    : (step[axis] > 0 ? block[axis] + 1 - start[axis] : start[axis] - block[axis]) * delta[axis];
        }
        Direction face = null;
        double t = 0;
        while (t <= 1) {
            BlockPos pos = new BlockPos(block[0], block[1], block[2]);
            if (level != null && !level.getBlockState(pos).isAir()) {
                return new BlockHitResult(from.add(ray.scale(t)), face == null ? Direction.UP : face, pos, face == null);
            }
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            t = next[axis];
            next[axis] += delta[axis];
            block[axis] += step[axis];
            face = switch (axis) {
                case 0 -> step[0] > 0 ? Direction.WEST : Direction.EAST;
                case 1 -> step[1] > 0 ? Direction.DOWN : Direction.UP;
                default -> step[2] > 0 ? Direction.NORTH : Direction.SOUTH;
            };
        }
        Vec3 end = from.add(ray);
        return BlockHitResult.miss(end, face == null ? Direction.UP : face.getOpposite(), BlockPos.containing(end));
    }

    /** A player right-clicks it; by default nothing happens. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Once per level tick while it is in a loaded chunk. */
    public void tick() {
    }

    public boolean isRemoved() { return removalReason != null; }
    public boolean isAlive() { return !isRemoved(); }
    public RemovalReason getRemovalReason() { return removalReason; }

    public void kill() { remove(RemovalReason.KILLED); }
    public void discard() { remove(RemovalReason.DISCARDED); }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    /** Leaves its level; a level that holds it forgets it. */
    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null) level.entityRemoved(this);
        onRemovedFromLevel();
    }

    /** Called when the level adds it (also when its chunk loads it back). */
    public void onAddedToLevel() {
    }

    /** Called once when it leaves the level: removed, or unloaded with its chunk ({@link #getRemovalReason}). */
    public void onRemovedFromLevel() {
    }

    /** The registry id of its type, or null if the type is not registered. */
    public String getEncodeId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return id == null ? null : id.toString();
    }

    /** Its saved form with its type's {@code id} (for {@link EntityType#create(CompoundTag, Level)}); false if unregistered. */
    public boolean save(CompoundTag tag) {
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    /** Its saved form, which {@link #load} reads back. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        // Minecraft saves a "Pos" list along with motion and rotation; here only the UUID and X,
        // Y, Z are written, so rotation does not survive a reload.
        tag.putDouble("X", position.x);
        tag.putDouble("Y", position.y);
        tag.putDouble("Z", position.z);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        position = new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        readAdditionalSaveData(tag);
    }

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public enum RemovalReason {
        /**
         * Minecraft gives each reason a second flag for whether the entity is saved; this stub has
         * only shouldDestroy.
         */
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        /** Whether the entity is gone for good, as against saved with its chunk. */
        public boolean shouldDestroy() { return destroy; }
    }
}
