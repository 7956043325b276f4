/*
 * Static server-side entry point for voltage readings that validates arguments and delegates to a
 * MeasurementService found once through ServiceLoader. With no service installed, every read
 * returns a NOT_READY result stamped with the current game time instead of throwing. Null results
 * from the service are turned into NullPointerExceptions, so callers never see null. Discovery
 * follows the same rules as device discovery: lazy, once, and an error if two services are found.
 */
package org.zalmeren.wwpg.api.neoforge;

import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.MeasurementStatus;
import org.zalmeren.wwpg.api.TickContext;
import org.zalmeren.wwpg.api.VoltageMeasurement;

/** Server-side measurement accessor backed by an installed measurement service. */
public final class ElectricalMeasurements {
    private ElectricalMeasurements() {}

    public static DeviceResults read(ServerLevel level, BlockPos position) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(position, "position");
        // The fallback context assumes a 0.05 s tick and one substep, the same values
        // runtimeUnavailable and the MeasurementService defaults use.
        if (Holder.SERVICE == null) {
            return DeviceResults.unavailable(
                    new TickContext(level.getGameTime(), 0.05, 1),
                    MeasurementStatus.NOT_READY,
                    "WWPG measurement runtime is not installed");
        }
        // The service must not return null; requireNonNull throws with this message if it does.
        return Objects.requireNonNull(Holder.SERVICE.read(level, position), "WWPG measurement service returned null");
    }

    /** Reads the voltage at one terminal. */
    public static VoltageMeasurement readTerminal(ServerLevel level, BlockPos position, int nativeId) {
        // Arguments are checked before looking at the service, so bad input throws whether or not
        // a runtime is installed.
        checkTerminal(level, position, nativeId);
        // Returns NOT_READY rather than throwing when no service is installed.
        if (Holder.SERVICE == null) return runtimeUnavailable(level);
        return Objects.requireNonNull(
                Holder.SERVICE.readTerminal(level, position, nativeId),
                "WWPG measurement service returned null");
    }

    /** Reads the voltage between two terminals. */
    public static VoltageMeasurement readVoltageBetween(
            ServerLevel level,
            BlockPos positionA,
            int nativeIdA,
            BlockPos positionB,
            int nativeIdB) {
        // Both terminals are checked in order A then B, so when both are bad the error names A's
        // problem.
        checkTerminal(level, positionA, nativeIdA);
        checkTerminal(level, positionB, nativeIdB);
        if (Holder.SERVICE == null) return runtimeUnavailable(level);
        return Objects.requireNonNull(
                Holder.SERVICE.readVoltageBetween(level, positionA, nativeIdA, positionB, nativeIdB),
                "WWPG measurement service returned null");
    }

    /**
     * Only a negative ID is rejected here; IDs above the Terminal limit of 4095 are passed to the
     * service unchanged.
     */
    private static void checkTerminal(ServerLevel level, BlockPos position, int nativeId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(position, "position");
        if (nativeId < 0) throw new IllegalArgumentException("native terminal ID must be nonnegative");
    }

    /**
     * Builds the NOT_READY result for a missing runtime from the level's current game time with a
     * one-substep, 0.05 s context.
     */
    private static VoltageMeasurement runtimeUnavailable(ServerLevel level) {
        return VoltageMeasurement.unavailable(
                new TickContext(level.getGameTime(), 0.05, 1),
                MeasurementStatus.NOT_READY,
                "WWPG measurement runtime is not installed");
    }

    /**
     * Lazy holder: the service is looked up on the first read and cached for the life of the
     * class. A failure in discover fails every later read.
     */
    private static final class Holder {
        private static final MeasurementService SERVICE = discover();

        private static MeasurementService discover() {
            List<ServiceLoader.Provider<MeasurementService>> services = ServiceLoader.load(
                            MeasurementService.class, ElectricalMeasurements.class.getClassLoader())
                    .stream()
                    .limit(2)
                    .toList();
            // Both provider class names go in the message so the clash can be traced; with one
            // provider, its instance is created by get().
            if (services.size() > 1) {
                throw new IllegalStateException("Multiple WWPG measurement services installed: " +
                        services.get(0).type().getName() + ", " + services.get(1).type().getName());
            }
            return services.isEmpty() ? null : services.getFirst().get();
        }
    }
}
