/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.special;

import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;

/** An inductor: an {@link LRSeriesWire} with no series resistance. */
public class InductorWire extends LRSeriesWire {
    public InductorWire(IElectricNode node1, IElectricNode node2, double inductance) {
        super(node1, node2, 0, inductance);
    }

    /** Current from node1 to node2 through the winding. */
    @Override public double current() { return super.current(); }
}
