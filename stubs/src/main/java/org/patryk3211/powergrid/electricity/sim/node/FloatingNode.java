/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.node;

import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;

/** A plain circuit node. */
public class FloatingNode implements IElectricNode {
    private int index = -1;
    private ElectricalNetwork network;
    private double voltage;

    @Override public int getIndex() { return index; }

    @Override public void setIndex(int index) { this.index = index; }

    @Override public ElectricalNetwork getNetwork() { return network; }

    @Override public void setNetwork(ElectricalNetwork network) { this.network = network; }

    @Override public double getVoltage() { return voltage; }

    @Override public void setVoltage(double voltage) { this.voltage = voltage; }
}
