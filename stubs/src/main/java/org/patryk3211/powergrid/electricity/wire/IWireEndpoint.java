/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.wire;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;

/** Where a wire ends: it names the node the wire ties to. */
public interface IWireEndpoint {
    /** The node at this endpoint, or null when there is none (its block is gone or not loaded). */
    OwnedFloatingNode getNode(Level world);

    /** Puts this endpoint's node into the network. */
    void joinNetwork(Level world, ElectricalNetwork network);

    /** The point in the world where the wire ends. */
    Vec3 getExactPosition(Level world);

    WireEndpointType type();

    void read(CompoundTag tag);

    void write(CompoundTag tag);

    /** Whether a wire may end here now. */
    default boolean isValid(Level world) {
        return getNode(world) != null;
    }

    /** Writes the endpoint with its type, for {@link #load}. */
    static CompoundTag save(IWireEndpoint endpoint) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Type", endpoint.type().ordinal());
        endpoint.write(tag);
        return tag;
    }

    /** Reads an endpoint written by {@link #save}; null for an unknown type. */
    static IWireEndpoint load(CompoundTag tag) {
        int type = tag.getInt("Type");
        if (type < 0 || type >= WireEndpointType.values().length) return null;
        IWireEndpoint endpoint = WireEndpointType.values()[type].create();
        endpoint.read(tag);
        return endpoint;
    }
}
