/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.core.component;

/** A kind of data an item stack may carry; matched by identity. */
public final class DataComponentType<T> {
    private DataComponentType() {}

    public static <T> Builder<T> builder() { return new Builder<>(); }

    public static final class Builder<T> {
        public DataComponentType<T> build() { return new DataComponentType<>(); }
    }
}
