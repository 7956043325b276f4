/* Stand-in for Mojang's Blaze3D, which cannot be had here: only what WWPG calls, written from its callers. */
package com.mojang.blaze3d.vertex;

/** Where a render call writes its vertices; a test's consumer can record them, nothing is drawn. */
public interface VertexConsumer {
    /**
     * Minecraft's interface also sets color, texture, light and normal.
     */
    VertexConsumer addVertex(float x, float y, float z);
}
