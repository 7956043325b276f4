/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.core;

/** Three whole numbers: a size or an offset. */
public class Vec3i {
    private final int x, y, z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    @Override
    public boolean equals(Object other) {
        // The class check means a Vec3i never equals a BlockPos with the same coordinates here,
        // unlike in the game.
        return other instanceof Vec3i v && v.getClass() == getClass() && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public String toString() { return "Vec3i{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
