/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.special;

import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;

/** A capacitor: a {@link CRSeriesWire} with no series resistance. */
public class CapacitorWire extends CRSeriesWire {
    public CapacitorWire(IElectricNode node1, IElectricNode node2, double capacitance) {
        super(node1, node2, 0, capacitance);
    }

    /** Current from node1 to node2, charging the capacitor. */
    @Override public double current() { return super.current(); }
}
