/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.battery;

import java.util.List;

import org.patryk3211.powergrid.electricity.base.ElectricBlock;

/** A battery: terminal 0 positive, terminal 1 negative. */
public class BatteryBlock extends ElectricBlock {
    public BatteryBlock() {
        super(List.of(terminalAt(.5, 1, .25, .2), terminalAt(.5, 1, .75, .2)));
    }
}
