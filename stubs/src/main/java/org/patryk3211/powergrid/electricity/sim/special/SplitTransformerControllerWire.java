/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.special;

import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.node.CurrentSourceWire;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;

/**
 * The primary winding of a transformer whose secondary lies in another network: after each step the secondary,
 * a current source there, carries ratio times the primary's current.
 */
public class SplitTransformerControllerWire extends ElectricWire {
    /** The secondary winding, or null while it is not built. */
    public CurrentSourceWire secondary;
    private final double ratio;

    public SplitTransformerControllerWire(IElectricNode node1, IElectricNode node2, double resistance, double ratio) {
        super(node1, node2, resistance);
        this.ratio = ratio;
    }

    @Override public void postMicroTick() {
        super.postMicroTick();
        if (secondary != null) secondary.setCurrent(current() * ratio);
    }
}
