/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;

/** Create's shared state. */
public final class Create {
    /** The trains of the server, in every dimension. */
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    private Create() {}
}
