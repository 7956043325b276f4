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

/** A motor that turns at a fixed speed while the voltage across its winding reaches a threshold, else stands. */
public class ConstantSpeedMotorBlockEntity extends GeneratingKineticBlockEntity implements IElectricEntity {
    private static final double THRESHOLD_VOLTS = 5, WINDING_OHMS = 10;
    private static final float SPEED = 64;
    private ElectricBehaviour electricBehaviour;
    private ElectricWire winding;
    private float lastSpeed;

    public ConstantSpeedMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        electricBehaviour = new ElectricBehaviour(this, true);
        behaviours.add(electricBehaviour);
    }

    public ElectricBehaviour getElectricBehaviour() { return electricBehaviour; }

    @Override public void buildCircuit(CircuitBuilder builder) {
        builder.setTerminalCount(2);
        winding = builder.addWire(new ElectricWire(builder.terminalNode(0), builder.terminalNode(1), WINDING_OHMS));
    }

    @Override public float getGeneratedSpeed() {
        if (winding == null || winding.getNetwork() == null) return 0;
        return Math.abs(winding.potentialDifference()) >= THRESHOLD_VOLTS ? SPEED : 0;
    }

    @Override public void tick() {
        super.tick();
        float speed = getGeneratedSpeed();
        if (speed != lastSpeed) {
            lastSpeed = speed;
            updateGeneratedRotation();
        }
    }
}
