package org.zalmeren.wwpg.api;

import java.util.Objects;

/** A node of a specific device. */
public record EndpointIdentity(DeviceIdentity device, String nodeKey) {
    /**
     * The node key is not checked against the device's declared nodes here.
     */
    public EndpointIdentity {
        Objects.requireNonNull(device, "device");
        ApiValidation.key(nodeKey, "nodeKey");
    }
}
