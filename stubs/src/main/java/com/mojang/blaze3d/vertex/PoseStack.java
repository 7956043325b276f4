/* Stand-in for Mojang's Blaze3D, which cannot be had here: only what WWPG calls, written from its callers. */
package com.mojang.blaze3d.vertex;

/** The transform of a render call, as a translation only; nothing is rendered here. */
public class PoseStack {
    /**
     * Only a summed translation. Minecraft's PoseStack keeps matrix poses with push and pop, and
     * its last() gives a Pose.
     */
    private final double[] translation = new double[3];

    public void translate(double x, double y, double z) {
        translation[0] += x;
        translation[1] += y;
        translation[2] += z;
    }

    /** The current translation, x, y and z. */
    public double[] last() { return translation.clone(); }
}
