/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.deviceconnector;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.patryk3211.powergrid.electricity.base.ElectricBlock;

/** A connector on a device's face that lends its terminals to the device it faces. */
public class DeviceConnectorBlock extends ElectricBlock {
    public static final DirectionProperty FACING = DirectionProperty.create("facing");

    public DeviceConnectorBlock() {
        super(List.of(terminalAt(.5, .5, .25, .2), terminalAt(.5, .5, .75, .2)));
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }
}
