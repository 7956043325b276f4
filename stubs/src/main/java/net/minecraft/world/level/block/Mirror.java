/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A flip of a placed structure: LEFT_RIGHT flips north and south (z), FRONT_BACK flips west and east (x). */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction mirror(Direction direction) {
        return switch (this) {
            case LEFT_RIGHT -> direction == Direction.NORTH || direction == Direction.SOUTH ? direction.getOpposite() : direction;
            case FRONT_BACK -> direction == Direction.WEST || direction == Direction.EAST ? direction.getOpposite() : direction;
            case NONE -> direction;
        };
    }
}
