/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.special;

import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.wire.BaseWireEntity;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;

/**
 * One wire between two endpoints, as a segment of a {@link TransmissionLine}. The line, not the part, is what a
 * network holds; a part carries the line's current.
 */
public class TransmissionLinePart extends ElectricWire {
    private final WorldNetworks world;
    private final IWireEndpoint endpoint1;
    private final IWireEndpoint endpoint2;
    /** The wire entity that keeps this part, or null while none has claimed it. */
    public BaseWireEntity owner;
    /** The id the part is saved and found under. */
    public WorldNetworks.PartId persistentOwnerId;
    private TransmissionLine line;

    public TransmissionLinePart(WorldNetworks world, IWireEndpoint endpoint1, IWireEndpoint endpoint2,
            OwnedFloatingNode node1, OwnedFloatingNode node2, double resistance, WorldNetworks.PartId id) {
        super(node1, node2, resistance);
        this.world = world;
        this.endpoint1 = endpoint1;
        this.endpoint2 = endpoint2;
        this.persistentOwnerId = id;
    }

    @Override public OwnedFloatingNode getNode1() { return (OwnedFloatingNode) node1; }

    @Override public OwnedFloatingNode getNode2() { return (OwnedFloatingNode) node2; }

    public IWireEndpoint getEndpoint1() { return endpoint1; }

    public IWireEndpoint getEndpoint2() { return endpoint2; }

    /** The line this part is a segment of, or null before one is made. */
    public TransmissionLine getLine() { return line; }

    /** Sets the line this part is a segment of. */
    public void attach(TransmissionLine line) { this.line = line; }

    /** Makes a wire entity the owner of this part, under the given id. */
    public void grab(BaseWireEntity wire, WorldNetworks.PartId id) {
        owner = wire;
        world.renamePart(this, id);
    }

    @Override public double current() {
        return line == null ? 0 : line.current();
    }

    @Override public double potentialDifference() {
        return line == null ? 0 : line.voltageFor(getNode1()) - line.voltageFor(getNode2());
    }

    /** Takes the part and its line out of the world. */
    public void remove() {
        world.removePart(this);
    }
}
