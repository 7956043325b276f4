/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.core;

/** A 16-block cube of a chunk column. */
public record SectionPos(int x, int y, int z) {
    public static SectionPos of(BlockPos pos) { return new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4); }

    /** x and z in 22 bits each, y in the low 20. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }

    public long asLong() { return asLong(x, y, z); }
}
