/*
 * Stops electric motors from two power mods from producing rotation while the restoration
 * coordinator reports their block position as paused. At its head, getGeneratedSpeed returns zero
 * on server levels whenever the position is paused. Tick compares the current paused state with a
 * flag stored on each motor. It calls updateGeneratedRotation when that state flips, or when the
 * motor is stuck with a theoretical speed but no generated speed.
 */
package org.zalmeren.wwpg.mixin;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import net.minecraft.server.level.ServerLevel;

import org.zalmeren.wwpg.bridge.RestorationCoordinator;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = {
    "org.patryk3211.powergrid.kinetics.motor.ElectricMotorBlockEntity",
    "com.george_vi.electroenergetics.content.electric_motor.ElectricMotorBlockEntity"
}, remap = false)
public abstract class RestorationMotorMixin {
    // Last paused state seen by tick; it starts false, so a motor that is already paused on its
    // first server tick triggers one refresh.
    @Unique
    private boolean wwpg$wasPaused;

    @Inject(method = "getGeneratedSpeed", at = @At("HEAD"), cancellable = true)
    private void wwpg$stopPower(CallbackInfoReturnable<Float> cir) {
        GeneratingKineticBlockEntity motor = (GeneratingKineticBlockEntity) (Object) this;
        // Client levels and unpaused positions fall through, so the original speed calculation
        // runs.
        if (motor.getLevel() instanceof ServerLevel level
                && RestorationCoordinator.pausedAt(level, motor.getBlockPos()))
            cir.setReturnValue(0F);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void wwpg$refreshRotation(CallbackInfo ci) {
        GeneratingKineticBlockEntity motor = (GeneratingKineticBlockEntity) (Object) this;
        if (!(motor.getLevel() instanceof ServerLevel level))
            return;
        boolean paused = RestorationCoordinator.pausedAt(level, motor.getBlockPos());
        // Example: with no source, a theoretical speed of 16 and a generated speed of 0,
        // stoppedSource is true, and the rotation is refreshed on every tick while that holds.
        boolean stoppedSource = !motor.hasSource() && motor.getTheoreticalSpeed() != 0F
                && motor.getGeneratedSpeed() == 0F;
        if (paused != wwpg$wasPaused || stoppedSource) {
            wwpg$wasPaused = paused;
            motor.updateGeneratedRotation();
        }
    }
}
