/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.deviceconnector;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.patryk3211.powergrid.electricity.base.ElectricBlockEntity;

/** A device connector's block entity: no circuit of its own, a {@link BridgeElectricBehaviour} to the faced device. */
public class DeviceConnectorBlockEntity extends ElectricBlockEntity {
    public DeviceConnectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        electricBehaviour = new BridgeElectricBehaviour(this);
        behaviours.add(electricBehaviour);
    }

    @Override public void buildCircuit(CircuitBuilder builder) {
    }
}
