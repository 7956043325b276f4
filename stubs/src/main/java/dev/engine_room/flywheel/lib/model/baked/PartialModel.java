/* Stand-in for Flywheel, which cannot be had here: only what WWPG calls, written from its callers. */
package dev.engine_room.flywheel.lib.model.baked;

import net.minecraft.resources.ResourceLocation;

/** A model that is not a block's own (a gauge's dial), named by its location. */
public record PartialModel(ResourceLocation modelLocation) {
    public static PartialModel of(ResourceLocation location) { return new PartialModel(location); }
}
