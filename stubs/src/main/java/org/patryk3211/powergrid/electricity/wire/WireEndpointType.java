/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.wire;

import java.util.function.Supplier;

/** The kinds of endpoints that are saved, each with a way to make a blank one to read into. */
public enum WireEndpointType {
    BLOCK(BlockWireEndpoint::new);

    private final Supplier<IWireEndpoint> factory;

    WireEndpointType(Supplier<IWireEndpoint> factory) {
        this.factory = factory;
    }

    public IWireEndpoint create() { return factory.get(); }
}
