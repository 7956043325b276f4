package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.content.bundled_wire.BundledWireNodeConfigurator;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives bundled-wire conductor nodes ids in the 0x1000 range, with the
 * roll/flip side in bits 4-5 and the conductor in the low nibble.
 */
@Mixin(value = BundledWireNodeConfigurator.class, remap = false)
public abstract class BundledWireNodeMixin {
    /**
     * Always sets a return value, so CEE's own id scheme never runs.
     */
    @Inject(method = "getWireNodeFor", at = @At("HEAD"), cancellable = true)
    private static void wwpg$nativeId(
            BlockPos source, boolean roll, boolean flip, int index,
            CallbackInfoReturnable<InWorldNode> returned) {
        // Face 0-3 comes from flip (2) and roll (1). Example: roll and flip with index 1 give
        // 0x1000 | 0x30 | 1 = 0x1031. An index above 15 wraps into the low nibble.
        int face = (flip ? 2 : 0) + (roll ? 1 : 0);
        returned.setReturnValue(new InWorldNode(
                0x1000 | face << 4 | index & 0xF, source));
    }
}
