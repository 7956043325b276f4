/*
 * A wire endpoint with no world presence that only supplies a floating node owned by itself.
 * joinNetwork() adds that node to the given network, and getNode() returns it whatever the world.
 * Position, endpoint type and NBT reading and writing all throw, so it cannot be located, placed
 * or saved like a physical endpoint. Owner and key serve only for ownerIdentity() and error text.
 */
package org.zalmeren.wwpg.extension;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.zalmeren.wwpg.api.DeviceIdentity;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.WireEndpointType;

/** Invisible endpoint that augments only a device's private electrical graph. */
final class ApiInternalEndpoint implements IWireEndpoint {

    /**
     * Created once per endpoint with this endpoint as its owner, and read directly within the
     * package.
     */
    final OwnedFloatingNode node = new OwnedFloatingNode(this);
    private final DeviceIdentity owner;
    private final String key;

    ApiInternalEndpoint(DeviceIdentity owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    DeviceIdentity ownerIdentity() {
        return owner;
    }

    @Override
    public OwnedFloatingNode getNode(Level world) {
        return node;
    }

    @Override
    public void joinNetwork(Level world, ElectricalNetwork network) {
        network.addNode(node);
    }

    @Override
    public Vec3 getExactPosition(Level world) {
        // Owner and key appear in this message to identify which internal node was asked for a
        // position.
        throw new UnsupportedOperationException("Internal API node " + owner + " " + key);
    }

    @Override
    public WireEndpointType type() {
        throw new UnsupportedOperationException("Internal API node is not a physical endpoint");
    }

    @Override
    public void read(CompoundTag tag) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(CompoundTag tag) {
        throw new UnsupportedOperationException();
    }
}
