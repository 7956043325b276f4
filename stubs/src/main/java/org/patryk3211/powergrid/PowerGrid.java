/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PowerGrid {
    public static final Logger LOGGER = LoggerFactory.getLogger("powergrid");

    private PowerGrid() {}
}
