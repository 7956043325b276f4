package org.zalmeren.wwpg.api;

import java.util.List;

/** A provider-owned electrical device. */
public interface ElectricalDevice {
    String providerId();

    /**
     * Single-part devices keep the default slot "main", as DeviceIdentity describes.
     */
    default String slotId() {
        return "main";
    }

    List<Terminal> terminals();

    /** Produces a circuit description for the supplied tick. */
    CircuitDescription prepare(TickContext context);

    /** Commits the post-circuit results. */
    void commit(DeviceResults results);
}
