/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk's column: 16 by 16 blocks, so block x >> 4 gives chunk x. */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public ChunkPos(long packed) { this((int) packed, (int) (packed >>> 32)); }

    /** Both coordinates in one long: x in the low 32 bits, z in the high ones. */
    public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32); }

    public static long asLong(BlockPos pos) { return asLong(pos.getX() >> 4, pos.getZ() >> 4); }

    public long toLong() { return asLong(x, z); }

    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }

    @Override
    public boolean equals(Object other) { return other instanceof ChunkPos pos && pos.x == x && pos.z == z; }

    @Override
    public int hashCode() { return Long.hashCode(toLong()); }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
