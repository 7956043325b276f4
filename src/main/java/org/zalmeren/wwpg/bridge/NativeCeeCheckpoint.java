/*
 * Records the solver-visible fields of electrical properties and hands back an action that writes
 * them back. A Frame groups the phases of one virtual rotor, so rotor angle, speed, accumulated
 * torque, angle error, stored energy and work counter are captured once per rotor and replayed
 * once however many phases restore. A Snapshot pairs that shared Group with the per-property
 * rollback and exposes hold, failure and restoring flags that apply to the whole group. The static
 * capture uses a fresh Frame, so its property never shares a group with another.
 */
package org.zalmeren.wwpg.bridge;

import com.george_vi.electroenergetics.content.rotor.ThreePhaseAlternatorBrushesDevice;
import com.george_vi.electroenergetics.content.rotor.VirtualRotor;
import com.george_vi.electroenergetics.foundation.electrical_properties.AccumulatorProperties;
import com.george_vi.electroenergetics.foundation.electrical_properties.CapacitorProperties;
import com.george_vi.electroenergetics.foundation.electrical_properties.DiodeProperties;
import com.george_vi.electroenergetics.foundation.electrical_properties.InductorProperties;
import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;
import com.google.common.util.concurrent.AtomicDouble;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.zalmeren.wwpg.mixin.CeePhaseHistoryAccessor;
import org.zalmeren.wwpg.mixin.CeeRotorHistoryAccessor;

/**
 * Captures and restores electrical property state, including shared rotor
 * history.
 */
final class NativeCeeCheckpoint {
    private NativeCeeCheckpoint() {
    }
    /**
     * Single-property form: any rotor state is captured into this call's own group only.
     */
    static Runnable capture(MicroTickingElectricalProperties properties) {
        return new Frame().capture(properties)::restore;
    }

    static final class Frame {
        /**
         * Keyed by the rotor object's identity, so every phase of one rotor captured through this
         * frame lands in the same Group.
         */
        private final Map<Object, Group> rotors = new IdentityHashMap<>();

        Snapshot capture(MicroTickingElectricalProperties properties) {
            // Only phase windings share a group; every other property gets a Group of its own.
            Group group = (Object)properties instanceof ThreePhaseAlternatorBrushesDevice.PhaseWindingProperties phase
                ? rotors.computeIfAbsent(((CeePhaseHistoryAccessor)phase).wwpg$virtualRotor(),
                    ignored -> new Group())
                : new Group();
            return new Snapshot(group, NativeCeeCheckpoint.capture(properties, group));
        }
    }

    /**
     * Local rollback paired with the group state shared by all phases of one
     * rotor.
     */
    static final class Snapshot {
        private final Group group;
        private final Runnable local;

        Snapshot(Group group, Runnable local) {
            this.group = group;
            this.local = local;
        }

        /**
         * Failure is OR-ed in, so once any phase of the group reports failure it stays failed even
         * if later holds pass false.
         */
        void hold(boolean failure) {
            group.held = true;
            group.failed |= failure;
        }

        void restoring() {
            group.restoring = true;
        }

        /**
         * True while the group is restoring and no phase has reported failure.
         */
        boolean restorationHold() {
            return group.restoring && !group.failed;
        }

        boolean held() {
            return group.held;
        }

        boolean failed() { return group.failed; }

        /**
         * Shared rotor state is replayed first, then this property's own fields.
         */
        void restore() {
            group.restore();
            local.run();
        }
    }

    private static final class Group {
        /**
         * One restore action per owner object, recorded the first time that owner is seen.
         */
        final Map<Object, Runnable> shared = new IdentityHashMap<>();
        boolean held;
        boolean failed;
        /**
         * Makes the shared actions run once per group, even when several phases call restore.
         */
        boolean restored;
        boolean restoring;

        void capture(Object owner, Supplier<Runnable> checkpoint) {
            // The supplier runs only for an owner not yet in the map, so the state is read at the
            // first phase's capture and later phases reuse that reading.
            shared.computeIfAbsent(owner, key -> checkpoint.get());
        }

        void restore() {
            if (restored) return;
            shared.values().forEach(Runnable::run);
            restored = true;
        }
    }

    /**
     * Reads the four common source fields plus at most one type-specific history value now, and
     * returns an action that writes them back.
     */
    private static Runnable capture(MicroTickingElectricalProperties properties, Group group) {
        double resistance = properties.resistance;
        double currentSource = properties.currentSource;
        double voltageSource = properties.voltageSource;
        boolean forced = properties.isForcedVoltageSource;
        Runnable local;
        if ((Object)properties instanceof CapacitorProperties capacitor) {
            double value = capacitor.lastVoltage;
            local = () -> capacitor.lastVoltage = value;
        } else if ((Object)properties instanceof InductorProperties inductor) {
            double value = inductor.lastCurrent;
            local = () -> inductor.lastCurrent = value;
        } else if ((Object)properties instanceof DiodeProperties diode) {
            double value = diode.lastVoltage;
            local = () -> diode.lastVoltage = value;
        } else if ((Object)properties instanceof AccumulatorProperties accumulator) {
            double value = accumulator.storedCharge;
            local = () -> accumulator.storedCharge = value;
        } else if ((Object)properties instanceof ThreePhaseAlternatorBrushesDevice.PhaseWindingProperties phase) {
            CeePhaseHistoryAccessor access = (CeePhaseHistoryAccessor)phase;
            VirtualRotor rotor = access.wwpg$virtualRotor();
            CeeRotorHistoryAccessor rotorAccess = (CeeRotorHistoryAccessor)rotor;
            double v = phase.v;
            group.capture(rotor, () -> {
                double angle = rotor.angle;
                double omega = rotor.actualOmega;
                double torque = rotorAccess.wwpg$torqueAccumulated();
                double error = rotorAccess.wwpg$angleError();
                return () -> {
                    rotor.angle = angle;
                    rotor.actualOmega = omega;
                    rotorAccess.wwpg$torqueAccumulated(torque);
                    rotorAccess.wwpg$angleError(error);
                };
            });
            // The AtomicDouble is both the key and the value restored, so phases holding the same
            // instance share one entry.
            group.capture(access.wwpg$storedEnergy(), () -> {
                AtomicDouble energy = access.wwpg$storedEnergy();
                double value = energy.get();
                return () -> energy.set(value);
            });
            group.capture(access.wwpg$workCounter(), () -> {
                AtomicInteger work = access.wwpg$workCounter();
                int value = work.get();
                return () -> work.set(value);
            });
            local = () -> phase.v = v;
        } else local = () -> {};
        // The type-specific value is restored before the four common fields.
        return () -> {
            local.run();
            properties.resistance = resistance;
            properties.currentSource = currentSource;
            properties.voltageSource = voltageSource;
            properties.isForcedVoltageSource = forced;
        };
    }
}
