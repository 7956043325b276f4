/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.gauge;

import com.george_vi.electroenergetics.content.railway_electrification.ElectricTrainData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.createmod.catnip.render.SuperByteBuffer;

/**
 * An electric gauge on a train: its dial shows the train's line voltage as a share of {@link #FULL_SCALE} (NaN while
 * the voltage is unavailable). "DialTarget" is that share, "DialState" eases towards it by {@link #EASING} each tick
 * and "PrevDialState" is the state before; the first tick ("Initialized" unset) starts the dial at the target.
 */
public class ElectricGaugeMovementBehaviour {
    public static final double FULL_SCALE = 2000.0;
    public static final float EASING = 0.25f;

    public void tick(MovementContext context) {
        double voltage = context.train == null ? 0 : ElectricTrainData.of(context.train).lastVoltage;
        float target = (float) Math.min(1.0, Math.max(0.0, Math.abs(voltage) / FULL_SCALE));
        if (Double.isNaN(voltage)) target = Float.NaN;
        float state = context.data.getBoolean("Initialized") ? context.data.getFloat("DialState") : target;
        context.data.putFloat("DialTarget", target);
        context.data.putFloat("PrevDialState", state);
        context.data.putFloat("DialState", state + (target - state) * EASING);
        context.data.putBoolean("Initialized", true);
    }

    /** Draws the head, then the needle turned to the dial state (0 to 270 degrees). */
    public void renderInContraption(MovementContext context, PoseStack pose, VertexConsumer buffer) {
        new SuperByteBuffer(AllPartialModels.GAUGE_HEAD).renderInto(pose, buffer);
        float dial = context.data.getFloat("DialState");
        new SuperByteBuffer(AllPartialModels.GAUGE_DIAL).translate(0.5f, 0.5f, 0.5f).rotateCentered(dial * 270f).renderInto(pose, buffer);
    }
}
