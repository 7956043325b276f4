package org.zalmeren.wwpg.api;

/** A device-local node that is not exposed as a physical terminal. */
public record InternalNode(String key) {
    /**
     * This key shares a namespace with terminal keys within a CircuitDescription.
     */
    public InternalNode {
        ApiValidation.key(key, "internal node key");
    }
}
