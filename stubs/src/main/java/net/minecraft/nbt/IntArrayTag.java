/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.nbt;

import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] values;

    /**
     * The array is copied in and out here, while the game's tag shares it, so later writes to that
     * array show through there.
     */
    public IntArrayTag(int[] values) { this.values = values.clone(); }

    public int[] getAsIntArray() { return values.clone(); }
    public int size() { return values.length; }

    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public Tag copy() { return new IntArrayTag(values); }
    @Override public boolean equals(Object other) { return other instanceof IntArrayTag tag && Arrays.equals(tag.values, values); }
    @Override public int hashCode() { return Arrays.hashCode(values); }
    @Override public String toString() { return "[I;" + Arrays.toString(values).substring(1); }
}
