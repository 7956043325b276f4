/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.devices;

import java.util.List;

import org.patryk3211.powergrid.electricity.base.ElectricBlock;

/** A block with a resistor (a load) between its terminals 0 and 1. */
public class ResistorBlock extends ElectricBlock {
    public ResistorBlock() {
        super(List.of(terminalAt(.25, 1, .5, .2), terminalAt(.75, 1, .5, .2)));
    }
}
