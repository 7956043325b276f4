/*
 * On a device change, drops the level's cached capabilities at the position and then tells the
 * discovery service, if one is installed. The service is found once, lazily, through ServiceLoader
 * with this class's loader, and more than one installed service is an error.
 */
package org.zalmeren.wwpg.api.neoforge;

import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Reports changed devices to the installed discovery service. */
public final class ElectricalDevices {
    private ElectricalDevices() {}

    /** @return whether an installed discovery service reported the change */
    public static boolean changed(ServerLevel level, BlockPos position) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(position, "position");
        // Runs even when no service is installed, so later capability lookups at this position are
        // computed afresh.
        level.invalidateCapabilities(position);
        // Returns false when no service exists. The position is made immutable so the service may
        // keep it even if the caller reuses a mutable BlockPos.
        return Holder.SERVICE != null && Holder.SERVICE.changed(level, position.immutable());
    }

    /**
     * Holder idiom: discovery runs once, on the first use of SERVICE, under the JVM's class
     * initialization lock. If discover throws, class initialization fails and every later call of
     * changed fails too.
     */
    private static final class Holder {
        private static final DeviceDiscoveryService SERVICE = discover();

        private static DeviceDiscoveryService discover() {
            // Only two providers are needed to tell whether there is more than one, so the stream
            // stops after two.
            List<ServiceLoader.Provider<DeviceDiscoveryService>> services = ServiceLoader.load(
                    DeviceDiscoveryService.class, ElectricalDevices.class.getClassLoader())
                    .stream()
                    .limit(2)
                    .toList();
            if (services.size() > 1) {
                throw new IllegalStateException("Multiple WWPG device discovery services installed: " +
                        services.get(0).type().getName() + ", " + services.get(1).type().getName());
            }
            return services.isEmpty() ? null : services.getFirst().get();
        }
    }
}
