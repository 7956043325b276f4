/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.node;

import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;

/** An unknown of a network's system: a node voltage or a coupling's own value. */
public interface INode extends INetworkElement {
    /** Row of this node in its network's system, or -1. */
    int getIndex();

    void setIndex(int index);

    ElectricalNetwork getNetwork();

    void setNetwork(ElectricalNetwork network);

    /** Takes this node out of its network. */
    default void remove() {
        if (getNetwork() != null)
            getNetwork().removeNode(this);
    }
}
