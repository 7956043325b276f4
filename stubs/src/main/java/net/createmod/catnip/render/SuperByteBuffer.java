/* Stand-in for Create's catnip library, which cannot be had here: only what WWPG calls, written from its callers. */
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

/**
 * A model ready to draw with its own transform. No model geometry exists here: drawing it puts one vertex, the
 * model's origin after the pose and its own offset, into the consumer.
 */
public class SuperByteBuffer {
    public final PartialModel model;
    private float x, y, z;
    private float rotation;

    public SuperByteBuffer(PartialModel model) { this.model = model; }

    public SuperByteBuffer translate(float dx, float dy, float dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    /** Turns it by the angle (degrees) about its own axis. */
    public SuperByteBuffer rotateCentered(float degrees) {
        rotation += degrees;
        return this;
    }

    public float rotation() { return rotation; }

    /**
     * The angle stored by rotateCentered never moves the vertex drawn here; only rotation()
     * reports it, while Create's buffer turns its vertices.
     */
    public void renderInto(PoseStack pose, VertexConsumer consumer) {
        double[] at = pose.last();
        consumer.addVertex((float) at[0] + x, (float) at[1] + y, (float) at[2] + z);
    }
}
