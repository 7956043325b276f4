/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.kinetics.motor;

import java.util.List;

import org.patryk3211.powergrid.electricity.base.ElectricBlock;

/** A motor's block: the two ends of its winding are terminals 0 and 1. */
public class ElectricMotorBlock extends ElectricBlock {
    public ElectricMotorBlock() {
        super(List.of(terminalAt(.25, 1, .5, .2), terminalAt(.75, 1, .5, .2)));
    }
}
