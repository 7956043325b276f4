/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.kinetics.motor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A motor whose speed follows the voltage across its winding. */
public class ElectricMotorBlockEntity extends WindingMotorBlockEntity {
    private static final double RPM_PER_VOLT = 2, MAX_RPM = 256;

    public ElectricMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override public float getGeneratedSpeed() {
        if (winding == null || winding.getNetwork() == null) return 0;
        double speed = winding.potentialDifference() * RPM_PER_VOLT;
        return (float) Math.max(-MAX_RPM, Math.min(MAX_RPM, speed));
    }

    @Override public void tick() {
        super.tick();
        followGeneratedSpeed();
    }
}
