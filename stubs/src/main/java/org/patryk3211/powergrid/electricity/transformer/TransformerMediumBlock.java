/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.transformer;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.patryk3211.powergrid.electricity.base.ElectricBlock;

/**
 * A transformer of four blocks: part 0 (the controller) and 1 side by side along its axis, parts 2 and 3 above
 * them. The controller's block entity holds the circuit; primary terminals 0 and 1, secondary 2 and 3.
 */
public class TransformerMediumBlock extends ElectricBlock {
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);
    public static final EnumProperty<Direction.Axis> HORIZONTAL_AXIS =
        EnumProperty.create("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);

    public TransformerMediumBlock() {
        super(List.of(terminalAt(.25, 1, .25, .2), terminalAt(.75, 1, .25, .2),
            terminalAt(.25, 1, .75, .2), terminalAt(.75, 1, .75, .2)));
        registerDefaultState(defaultBlockState().setValue(PART, 0).setValue(HORIZONTAL_AXIS, Direction.Axis.X));
    }
}
