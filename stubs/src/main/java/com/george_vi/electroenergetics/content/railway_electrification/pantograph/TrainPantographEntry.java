/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.railway_electrification.pantograph;

import com.george_vi.electroenergetics.foundation.nodes.AttachedNode;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;
import com.george_vi.electroenergetics.simulation.infrastructure.ConnectionEntry;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A pantograph: where its head is, and while it touches a catenary span, the cut node it makes there and that span.
 * Its load is the train's draw from the contact to the return node.
 */
public class TrainPantographEntry {
    public ResourceKey<Level> dimension;
    public Vec3 position;
    public AttachedNode node;
    public ConnectionEntry onConnection;
    public final ElectricalProperties load = new ElectricalProperties(1e4, 0.0, 0.0);

    public TrainPantographEntry(ResourceKey<Level> dimension, Vec3 position) {
        this.dimension = dimension;
        this.position = position;
    }
}
