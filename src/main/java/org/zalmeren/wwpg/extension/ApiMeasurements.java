/*
 * Forwards device result reads to ApiCircuits and terminal voltage reads to NativeApiReadings,
 * adding no logic of its own beyond two null checks.
 */
package org.zalmeren.wwpg.extension;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.VoltageMeasurement;
import org.zalmeren.wwpg.api.neoforge.MeasurementService;

/** Read-only measurements for API consumers. */
public final class ApiMeasurements implements MeasurementService {

    @Override
    public DeviceResults read(ServerLevel level, BlockPos position) {
        // A null level or position fails here with a named message before reaching ApiCircuits;
        // the terminal reads below pass their arguments on without these checks.
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(position, "position");
        return ApiCircuits.results(level, position);
    }

    @Override
    public VoltageMeasurement readTerminal(ServerLevel level, BlockPos position, int nativeId) {
        return NativeApiReadings.readTerminal(level, position, nativeId);
    }

    @Override
    public VoltageMeasurement readVoltageBetween(ServerLevel level, BlockPos positionA, int nativeIdA,
            BlockPos positionB, int nativeIdB) {
        return NativeApiReadings.readVoltageBetween(level, positionA, nativeIdA, positionB, nativeIdB);
    }
}
