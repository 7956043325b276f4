package org.zalmeren.wwpg.api.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Service notified through {@link ElectricalDevices#changed} about changed devices. */
public interface DeviceDiscoveryService {
    /**
     * Receives an immutable position. The return value is passed back to callers of
     * ElectricalDevices.changed.
     */
    boolean changed(ServerLevel level, BlockPos position);
}
