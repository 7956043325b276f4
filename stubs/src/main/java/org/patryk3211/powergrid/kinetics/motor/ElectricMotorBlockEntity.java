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

/** A motor whose speed follows the voltage across its winding (a resistor between terminals 0 and 1). */
public class ElectricMotorBlockEntity extends GeneratingKineticBlockEntity implements IElectricEntity {
    private static final double RPM_PER_VOLT = 2, MAX_RPM = 256, WINDING_OHMS = 10;
    private ElectricBehaviour electricBehaviour;
    private ElectricWire winding;
    private float lastSpeed;

    public ElectricMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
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
        double speed = winding.potentialDifference() * RPM_PER_VOLT;
        return (float) Math.max(-MAX_RPM, Math.min(MAX_RPM, speed));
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
