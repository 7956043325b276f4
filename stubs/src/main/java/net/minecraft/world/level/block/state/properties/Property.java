/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named property of a block state and the values it may take. */
public abstract class Property<T extends Comparable<T>> {
    /**
     * Compared by identity here; the game compares name and values.
     */
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() { return name; }
    public Class<T> getValueClass() { return valueClass; }

    public abstract List<T> getPossibleValues();

    @Override
    public String toString() { return name; }
}
