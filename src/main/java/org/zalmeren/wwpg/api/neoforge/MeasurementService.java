/*
 * Contract for the runtime that ElectricalMeasurements loads through ServiceLoader. Only the
 * whole-device read is required; terminal and differential reads default to NOT_READY results, so
 * a service that supports neither still loads.
 */
package org.zalmeren.wwpg.api.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.MeasurementStatus;
import org.zalmeren.wwpg.api.TickContext;
import org.zalmeren.wwpg.api.VoltageMeasurement;

/** Measurement service loaded through {@link java.util.ServiceLoader}. */
public interface MeasurementService {
    /**
     * Must not return null; ElectricalMeasurements throws on a null result.
     */
    DeviceResults read(ServerLevel level, BlockPos position);

    /**
     * Default for services without terminal support; it assumes a 0.05 s tick with one substep at
     * the level's current game time.
     */
    default VoltageMeasurement readTerminal(ServerLevel level, BlockPos position, int nativeId) {
        return VoltageMeasurement.unavailable(
                new TickContext(level.getGameTime(), 0.05, 1),
                MeasurementStatus.NOT_READY,
                "Terminal measurement service is unavailable");
    }

    /**
     * Default for services without differential support; the detail text differs from readTerminal
     * so a caller can tell which capability is missing.
     */
    default VoltageMeasurement readVoltageBetween(
            ServerLevel level,
            BlockPos positionA,
            int nativeIdA,
            BlockPos positionB,
            int nativeIdB) {
        return VoltageMeasurement.unavailable(
                new TickContext(level.getGameTime(), 0.05, 1),
                MeasurementStatus.NOT_READY,
                "Differential measurement service is unavailable");
    }
}
