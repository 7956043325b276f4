/*
 * Suppresses drawing of a gauge's dial on a moving contraption while its stored values are not
 * finite. It wraps the first SuperByteBuffer.renderInto call after renderInContraption reads
 * GAUGE_DIAL. The call runs only if DialTarget, PrevDialState and DialState in the context data
 * are all finite. Other renderInto calls render as usual.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.content.gauge.ElectricGaugeMovementBehaviour;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.createmod.catnip.render.SuperByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Slice;

@Mixin(value = ElectricGaugeMovementBehaviour.class, remap = false)
abstract class CeeTrainGaugeRenderMixin {
    /**
     * The slice starts at the GAUGE_DIAL field access, so ordinal 0 counts only renderInto calls
     * after it. The handler receives the buffer, that call's two arguments, then the method's
     * MovementContext parameter, and returning false skips the call.
     */
    @WrapWithCondition(
        method = "renderInContraption",
        at = @At(
            value = "INVOKE",
            target = "Lnet/createmod/catnip/render/SuperByteBuffer;renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
            ordinal = 0
        ),
        slice = @Slice(
            from = @At(
                value = "FIELD",
                target = "Lcom/simibubi/create/AllPartialModels;GAUGE_DIAL:Ldev/engine_room/flywheel/lib/model/baked/PartialModel;"
            )
        )
    )
    private boolean wwpg$showNeedleWhenAvailable(
        SuperByteBuffer dial, PoseStack pose, VertexConsumer output,
        MovementContext context
    ) {
        // The needle is only drawn while all dial values are finite.
        return Float.isFinite(context.data.getFloat("DialTarget"))
            && Float.isFinite(context.data.getFloat("PrevDialState"))
            && Float.isFinite(context.data.getFloat("DialState"));
    }
}
