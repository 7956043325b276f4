/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.devices;

import java.util.List;

import org.patryk3211.powergrid.electricity.base.ElectricBlock;

/** A block with an ideal voltage source from its terminal 0 (positive) to its terminal 1 (negative). */
public class VoltageSourceBlock extends ElectricBlock {
    public VoltageSourceBlock() {
        super(List.of(terminalAt(.5, 1, .25, .2), terminalAt(.5, 1, .75, .2)));
    }
}
