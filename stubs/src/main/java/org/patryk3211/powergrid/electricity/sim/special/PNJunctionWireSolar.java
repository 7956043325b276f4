/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.special;

import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.solver.IResidualAdder;

/** A solar cell: a PN junction with a light current from node2 (cathode) to node1 (anode) in parallel. */
public class PNJunctionWireSolar extends PNJunctionWire {
    private double lightCurrent;

    public PNJunctionWireSolar(double reverseSaturationCurrent, double seriesResistance, double temperatureCelsius,
            double idealityFactor, IElectricNode anode, IElectricNode cathode) {
        super(reverseSaturationCurrent, seriesResistance, temperatureCelsius, idealityFactor, anode, cathode);
    }

    public void setLightCurrent(double lightCurrent) { this.lightCurrent = lightCurrent; }

    @Override public boolean isSource() { return true; }

    /** Current from node1 to node2: the junction's, less the light current. */
    @Override public double current() { return super.current() - lightCurrent; }

    @Override public void addStaticResidual(IResidualAdder residual) {
        super.addStaticResidual(residual);
        if (node1 != null) residual.add(node1.getIndex(), lightCurrent);
        if (node2 != null) residual.add(node2.getIndex(), -lightCurrent);
    }
}
