/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.resources.ResourceLocation;

/** Create's partial models. */
public final class AllPartialModels {
    public static final PartialModel GAUGE_HEAD = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create", "block/gauge/head"));
    public static final PartialModel GAUGE_DIAL = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create", "block/gauge/dial"));

    private AllPartialModels() {}
}
