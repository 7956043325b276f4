/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.node;

import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;

/** A node that belongs to a wire endpoint: a block terminal, or a point along a wire. */
public class OwnedFloatingNode extends FloatingNode {
    public final IWireEndpoint endpoint;

    public OwnedFloatingNode(IWireEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    /** Sets the voltage a client shows for this node. */
    public void setStateValue(double value) { setVoltage(value); }
}
