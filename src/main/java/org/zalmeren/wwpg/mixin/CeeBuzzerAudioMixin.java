/*
 * Cancels BuzzerBlockEntity.tickAudio whenever the block entity has no level or its level is
 * server-side, so the audio logic only runs in a client world.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.content.buzzer.BuzzerBlockEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BuzzerBlockEntity.class, remap = false)
abstract class CeeBuzzerAudioMixin {
    @Inject(method = "tickAudio", at = @At("HEAD"), cancellable = true)
    private void wwpg$onlyClientWorldPlaysSound(CallbackInfo ci) {
        // The mixin class is not itself a BlockEntity type, so this is cast through Object to
        // reach getLevel.
        Level level = ((BlockEntity) (Object) this).getLevel();
        // A null level is cancelled as well, so tickAudio never runs without a world.
        if (level == null || !level.isClientSide()) {
            ci.cancel();
        }
    }
}
