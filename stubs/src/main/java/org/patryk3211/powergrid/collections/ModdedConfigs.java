/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.collections;

import org.patryk3211.powergrid.config.CSolver;

/** PG's settings. */
public final class ModdedConfigs {
    private static final Server SERVER = new Server();

    private ModdedConfigs() {}

    public static Server server() { return SERVER; }

    /** The server's settings. */
    public static final class Server {
        public final Electricity electricity = new Electricity();
    }

    /** The electrical settings. */
    public static final class Electricity {
        public final CSolver solver = new CSolver();
    }
}
