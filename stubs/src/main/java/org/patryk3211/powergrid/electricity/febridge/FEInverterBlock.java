/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.febridge;

import java.util.List;

import org.patryk3211.powergrid.electricity.base.ElectricBlock;

/** An inverter that turns electrical power into stored FE: a load between terminals 0 and 1. */
public class FEInverterBlock extends ElectricBlock {
    public FEInverterBlock() {
        super(List.of(terminalAt(.25, 1, .5, .2), terminalAt(.75, 1, .5, .2)));
    }
}
