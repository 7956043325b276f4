/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private int x, y, z;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Every position of the box between the two corners, corners included. */
    public static Iterable<BlockPos> betweenClosed(BlockPos first, BlockPos second) {
        // Unlike the game, which lazily yields one reused MutableBlockPos, this builds a list of
        // separate positions, so callers that keep elements without immutable() work here only.
        java.util.List<BlockPos> all = new java.util.ArrayList<>();
        for (int x = Math.min(first.x, second.x); x <= Math.max(first.x, second.x); x++)
            for (int y = Math.min(first.y, second.y); y <= Math.max(first.y, second.y); y++)
                for (int z = Math.min(first.z, second.z); z <= Math.max(first.z, second.z); z++) all.add(new BlockPos(x, y, z));
        return all;
    }

    /** The block that holds the point. */
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 point) { return containing(point.x, point.y, point.z); }

    public BlockPos immutable() { return this; }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }

    public BlockPos offset(Vec3i other) { return offset(other.getX(), other.getY(), other.getZ()); }

    public BlockPos subtract(Vec3i other) { return offset(-other.getX(), -other.getY(), -other.getZ()); }

    public BlockPos relative(Direction direction) { return relative(direction, 1); }

    public BlockPos relative(Direction direction, int distance) {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    public BlockPos relative(Direction.Axis axis, int distance) {
        return offset(axis == Direction.Axis.X ? distance : 0, axis == Direction.Axis.Y ? distance : 0, axis == Direction.Axis.Z ? distance : 0);
    }

    public BlockPos below() { return relative(Direction.DOWN); }

    public double distSqr(BlockPos other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public String toShortString() { return x + ", " + y + ", " + z; }

    /** A position that can be moved, for walking over many; {@link #immutable} gives a fixed copy. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos set(int x, int y, int z) {
            ((BlockPos) this).setCoordinates(x, y, z);
            return this;
        }

        @Override
        public BlockPos immutable() { return new BlockPos(getX(), getY(), getZ()); }
    }

    private void setCoordinates(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int getX() { return x; }

    @Override
    public int getY() { return y; }

    @Override
    public int getZ() { return z; }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPos pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
