/*
 * After each ElectricGaugeMovementBehaviour.tick, repairs dial values in the contraption's data
 * tag that are not finite. A non-finite DialTarget resets both dial states to 0 and removes the
 * Initialized key. A finite target with a non-finite DialState or PrevDialState sets both states
 * to the target.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.content.gauge.ElectricGaugeMovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ElectricGaugeMovementBehaviour.class, remap = false)
abstract class CeeTrainGaugeMovementMixin {
    @Inject(method = "tick", at = @At("RETURN"))
    private void wwpg$recoverDialAnimation(MovementContext context, CallbackInfo callback) {
        CompoundTag data = context.data;
        // Without a stored DialTarget there is nothing to check.
        if (!data.contains("DialTarget")) return;

        float target = data.getFloat("DialTarget");
        if (!Float.isFinite(target)) {
            data.remove("Initialized");
            data.putFloat("PrevDialState", 0f);
            data.putFloat("DialState", 0f);
        } else if (!Float.isFinite(data.getFloat("DialState"))
                || !Float.isFinite(data.getFloat("PrevDialState"))) {
            // For example, with target 0.4 and DialState NaN, both states become 0.4, so the next
            // tick starts from a finite value.
            data.putFloat("PrevDialState", target);
            data.putFloat("DialState", target);
        }
    }
}
