/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.nbt;

/** A number of one of the numeric tag types; reads convert as Java's casts do. */
public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    @Override public byte getId() { return id; }
    @Override public Tag copy() { return this; }

    /**
     * Doubles and floats truncate toward zero here; Minecraft's DoubleTag and FloatTag floor them,
     * so -1.5 reads as -1 here but -2 there.
     */
    public int getAsInt() { return value.intValue(); }
    public long getAsLong() { return value.longValue(); }
    public double getAsDouble() { return value.doubleValue(); }
    public float getAsFloat() { return value.floatValue(); }
    public byte getAsByte() { return value.byteValue(); }
    public short getAsShort() { return value.shortValue(); }

    @Override
    public boolean equals(Object other) { return other instanceof NumericTag tag && tag.id == id && tag.value.equals(value); }

    @Override
    public int hashCode() { return 31 * id + value.hashCode(); }

    @Override
    public String toString() { return value.toString(); }
}
