/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.deviceconnector;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.ElectricBlockEntity;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;

/** The behaviour of a device connector: its terminals are those of the device it faces. */
public class BridgeElectricBehaviour extends ElectricBehaviour {
    public BridgeElectricBehaviour(SmartBlockEntity entity) {
        super(entity, false);
    }

    /** The faced device's behaviour; null when there is none, or it is another connector. */
    private ElectricBehaviour target() {
        Level world = getWorld();
        BlockState state = blockEntity.getBlockState();
        if (world == null || !state.hasProperty(DeviceConnectorBlock.FACING)) return null;
        ElectricBehaviour target = world.getBlockEntity(getPos().relative(state.getValue(DeviceConnectorBlock.FACING)))
            instanceof ElectricBlockEntity entity ? entity.getElectricBehaviour() : null;
        return target instanceof BridgeElectricBehaviour ? null : target;
    }

    @Override public boolean hasTerminal(int terminal) {
        ElectricBehaviour target = target();
        return target != null && target.hasTerminal(terminal);
    }

    @Override public OwnedFloatingNode getTerminal(int terminal) {
        ElectricBehaviour target = target();
        return target == null ? null : target.getTerminal(terminal);
    }
}
