/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** A tag carried by an item stack; read as a copy, so the stack's own cannot change. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public CompoundTag copyTag() { return tag.copy(); }

    @Override
    public boolean equals(Object other) { return other instanceof CustomData data && data.tag.equals(tag); }

    @Override
    public int hashCode() { return tag.hashCode(); }
}
