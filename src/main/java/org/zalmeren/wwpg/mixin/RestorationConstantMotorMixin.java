/*
 * Makes a constant speed motor generate no rotation on the server while RestorationCoordinator
 * reports its position as paused. getGeneratedSpeed returns 0 at its head in that case. Client
 * levels and unpaused positions keep the original speed.
 */
package org.zalmeren.wwpg.mixin;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import net.minecraft.server.level.ServerLevel;

import org.zalmeren.wwpg.bridge.RestorationCoordinator;
import org.patryk3211.powergrid.kinetics.motor.ConstantSpeedMotorBlockEntity;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ConstantSpeedMotorBlockEntity.class, remap = false)
public abstract class RestorationConstantMotorMixin {
    @Inject(method = "getGeneratedSpeed", at = @At("HEAD"), cancellable = true)
    private void wwpg$stopPower(CallbackInfoReturnable<Float> ci) {
        GeneratingKineticBlockEntity motor = (GeneratingKineticBlockEntity) (Object) this;
        // Cancelling with 0F skips the original speed calculation for that call.
        if (motor.getLevel() instanceof ServerLevel level && RestorationCoordinator.pausedAt(level, motor.getBlockPos())) ci.setReturnValue(0F);
    }
}
