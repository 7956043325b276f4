/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.node;

import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;

/** Base of couplings: its unknown is solved at index, and the network stores the solved value. */
public abstract class CouplingNode implements ICouplingNode {
    protected int index = -1;
    protected ElectricalNetwork network;
    private double stateValue;

    @Override public int getIndex() { return index; }

    @Override public void setIndex(int index) { this.index = index; }

    @Override public ElectricalNetwork getNetwork() { return network; }

    @Override public void setNetwork(ElectricalNetwork network) { this.network = network; }

    @Override public boolean isSource() { return false; }

    /** The solved value of its unknown. */
    public double getStateValue() { return stateValue; }

    public void setStateValue(double value) { stateValue = value; }
}
