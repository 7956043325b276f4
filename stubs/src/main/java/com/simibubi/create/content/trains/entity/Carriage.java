/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** One carriage of a train; while it passes a portal it is present in two dimensions. */
public class Carriage {
    private final Set<ResourceKey<Level>> present = new LinkedHashSet<>();

    public void setPresent(ResourceKey<Level> dimension, boolean isPresent) {
        if (isPresent) present.add(dimension);
        else present.remove(dimension);
    }

    public List<ResourceKey<Level>> getPresentDimensions() { return new ArrayList<>(present); }
}
