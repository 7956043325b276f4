/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.kinetics.motor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A motor that turns at a fixed speed while the voltage across its winding reaches a threshold, else stands. */
public class ConstantSpeedMotorBlockEntity extends WindingMotorBlockEntity {
    private static final double THRESHOLD_VOLTS = 5;
    private static final float SPEED = 64;

    public ConstantSpeedMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override public float getGeneratedSpeed() {
        if (winding == null || winding.getNetwork() == null) return 0;
        return Math.abs(winding.potentialDifference()) >= THRESHOLD_VOLTS ? SPEED : 0;
    }

    @Override public void tick() {
        super.tick();
        followGeneratedSpeed();
    }
}
