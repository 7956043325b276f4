/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.node;

/** A node with a voltage. */
public interface IElectricNode extends INode {
    double getVoltage();

    void setVoltage(double voltage);
}
