package org.zalmeren.wwpg.api;

/**
 * Identity for one installed device slot.
 *
 * <p>Coordinates identify the owning block. {@code slotId} distinguishes multiple devices owned by
 * one block; single-part devices use the default slot {@code "main"}.
 */
public record DeviceIdentity(String dimensionId, int x, int y, int z, String providerId, String slotId) {
    /**
     * Dimension and provider must be namespaced IDs, while the slot is a plain key. Coordinates
     * are not range-checked.
     */
    public DeviceIdentity {
        ApiValidation.resourceId(dimensionId, "dimensionId");
        ApiValidation.resourceId(providerId, "providerId");
        ApiValidation.key(slotId, "slotId");
    }
}
