/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.kinetics.motor;

import java.util.List;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;

/** What PG's motors share: a winding (a resistor between terminals 0 and 1) whose voltage sets the speed. */
abstract class WindingMotorBlockEntity extends GeneratingKineticBlockEntity implements IElectricEntity {
    private static final double WINDING_OHMS = 10;
    protected ElectricWire winding;
    private float lastSpeed;

    WindingMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        behaviours.add(new ElectricBehaviour(this, true));
    }

    @Override public void buildCircuit(CircuitBuilder builder) {
        builder.setTerminalCount(2);
        winding = builder.addWire(new ElectricWire(builder.terminalNode(0), builder.terminalNode(1), WINDING_OHMS));
    }

    /** Pushes the rotation again when the generated speed changed; each motor calls it from its own tick. */
    protected void followGeneratedSpeed() {
        float speed = getGeneratedSpeed();
        if (speed != lastSpeed) {
            lastSpeed = speed;
            updateGeneratedRotation();
        }
    }
}
