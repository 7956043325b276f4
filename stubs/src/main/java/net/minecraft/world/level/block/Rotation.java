/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A turn of a placed structure about the vertical axis, clockwise as seen from above (north to east). */
public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    private static final Direction[] CLOCKWISE = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** Quarter turns clockwise. */
    public int quarterTurns() { return ordinal() == 3 ? 3 : ordinal(); }

    public Direction rotate(Direction direction) {
        for (int i = 0; i < 4; i++)
            if (CLOCKWISE[i] == direction) return CLOCKWISE[(i + quarterTurns()) % 4];
        return direction;
    }
}
