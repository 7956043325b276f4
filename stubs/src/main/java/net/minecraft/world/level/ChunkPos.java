/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level;

/** A chunk's column: 16 by 16 blocks, so block x >> 4 gives chunk x. */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /** Both coordinates in one long: x in the low 32 bits, z in the high ones. */
    public long toLong() { return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32); }

    @Override
    public boolean equals(Object other) { return other instanceof ChunkPos pos && pos.x == x && pos.z == z; }

    @Override
    public int hashCode() { return Long.hashCode(toLong()); }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
