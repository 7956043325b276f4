/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    /**
     * The value is not escaped here, unlike Minecraft, which escapes quotes and backslashes inside
     * it.
     */
    @Override public String toString() { return '"' + value + '"'; }
}
