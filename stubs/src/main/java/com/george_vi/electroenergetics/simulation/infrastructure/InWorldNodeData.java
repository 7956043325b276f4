/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.infrastructure;

import java.util.LinkedHashSet;
import java.util.Set;

import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;

import net.minecraft.world.phys.Vec3;

/** A node the infrastructure holds: the nodes it is wired to, and its world position when one was given. */
public class InWorldNodeData {
    public final InWorldNode node;
    public final Set<InWorldNode> adjacency = new LinkedHashSet<>();
    public Vec3 position;

    public InWorldNodeData(InWorldNode node, Vec3 position) {
        this.node = node;
        this.position = position;
    }
}
