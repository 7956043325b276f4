/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.rotor;

import java.util.concurrent.atomic.AtomicInteger;

import com.george_vi.electroenergetics.devices.device.SimulatedDevice;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;
import com.google.common.util.concurrent.AtomicDouble;

import net.minecraft.core.BlockPos;

/**
 * A three-phase alternator: phase k between node k and the neutral node 3, each an EMF of
 * {@code emfConstant * omega * sin(angle - k * 2pi/3)} behind the winding resistance. The phases share one rotor, the
 * energy they have delivered and the count of winding substeps worked (each phase counts its own).
 */
public class ThreePhaseAlternatorBrushesDevice extends SimulatedDevice {
    public static final double WINDING_RESISTANCE = 0.1;
    public final VirtualRotor rotor = new VirtualRotor();
    private final AtomicDouble storedEnergy = new AtomicDouble();
    private final AtomicInteger workCounter = new AtomicInteger();
    private final PhaseWindingProperties[] phases = new PhaseWindingProperties[3];
    public double emfConstant;

    public ThreePhaseAlternatorBrushesDevice(BlockPos pos, double emfConstant) {
        super(pos);
        this.emfConstant = emfConstant;
        for (int k = 0; k < 3; k++) phases[k] = new PhaseWindingProperties(this, k);
    }

    public PhaseWindingProperties phase(int k) { return phases[k]; }

    @Override
    public void buildCircuit(CircuitBuilder builder) {
        for (int k = 0; k < 3; k++) builder.addBranch(node(k), node(3), phases[k], this);
    }

    @Override
    public void finishSimulation(SimulationResults results) { rotor.takeTorque(); }

    /** One winding. Phase 0 turns the rotor after each accepted substep. */
    public static class PhaseWindingProperties extends MicroTickingElectricalProperties {
        private final AtomicDouble storedEnergy;
        private final AtomicInteger workCounter;
        private final VirtualRotor virtualRotor;
        private final ThreePhaseAlternatorBrushesDevice device;
        private final int phase;
        /** This substep's EMF. */
        public double v;

        PhaseWindingProperties(ThreePhaseAlternatorBrushesDevice device, int phase) {
            this.device = device;
            this.phase = phase;
            this.storedEnergy = device.storedEnergy;
            this.workCounter = device.workCounter;
            this.virtualRotor = device.rotor;
            isForcedVoltageSource = true;
        }

        @Override
        public void tick(double[] voltages, int step, int total, int node1, int node2) {
            v = device.emfConstant * virtualRotor.actualOmega * Math.sin(virtualRotor.angle - phase * 2 * Math.PI / 3);
            resistance = WINDING_RESISTANCE;
            voltageSource = v;
        }

        @Override
        public void afterTick(double[] voltages, int node1, int node2, int step, int total) {
            double seconds = seconds(total);
            double power = -v * current(voltage(voltages, node1, node2, step, total));
            storedEnergy.addAndGet(power * seconds);
            workCounter.incrementAndGet();
            if (virtualRotor.actualOmega != 0) virtualRotor.addTorque(power / virtualRotor.actualOmega);
            if (phase == 0) virtualRotor.advance(seconds);
        }
    }
}
