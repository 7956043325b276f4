/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electric_motor;

import com.george_vi.electroenergetics.devices.device.DevicesSavedData;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An electric motor: it turns at {@link #RPM_PER_VOLT} per volt across its winding, up to {@link #MAX_RPM}, and
 * pushes its rotation again whenever that speed changes.
 */
public class ElectricMotorBlockEntity extends GeneratingKineticBlockEntity {
    public static final float RPM_PER_VOLT = 1f, MAX_RPM = 256f;
    private float generated;

    public ElectricMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public float getGeneratedSpeed() { return generated; }

    @Override
    public void tick() {
        super.tick();
        if (!(level instanceof ServerLevel server)
                || !(DevicesSavedData.load(server).get(worldPosition) instanceof ElectricMotorDevice motor)) return;
        double volts = motor.getVoltage();
        float speed = Double.isFinite(volts) ? (float) Math.max(-MAX_RPM, Math.min(MAX_RPM, volts * RPM_PER_VOLT)) : 0f;
        if (speed != generated) {
            generated = speed;
            updateGeneratedRotation();
        }
    }
}
