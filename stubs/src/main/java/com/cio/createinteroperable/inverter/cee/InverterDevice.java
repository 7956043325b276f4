/* Stand-in for Create Interoperable (CIO), which cannot be had here: only what WWPG calls, written from its callers. */
package com.cio.createinteroperable.inverter.cee;

import com.george_vi.electroenergetics.devices.device.SimulatedDevice;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;

import net.minecraft.core.BlockPos;

/**
 * CIO's inverter on the CEE side: three phases, phase k from node k to the neutral node 3, each a sine source of
 * {@link #FREQUENCY} Hz and the given peak behind {@link #RESISTANCE}, 120 degrees apart. After each tick it keeps
 * every phase's RMS voltage and current and its mean power.
 */
public class InverterDevice extends SimulatedDevice {
    public static final double FREQUENCY = 50.0, RESISTANCE = 0.05;
    private final PhaseSource[] phases = new PhaseSource[3];
    private final double[] rmsVoltage = new double[3], rmsCurrent = new double[3], power = new double[3];

    public InverterDevice(BlockPos pos, double peak) {
        super(pos);
        for (int k = 0; k < 3; k++) phases[k] = new PhaseSource(peak, k * 2 * Math.PI / 3);
    }

    public PhaseSource phase(int k) { return phases[k]; }

    public double getRmsVoltage(int k) { return rmsVoltage[k]; }

    public double getRmsCurrent(int k) { return rmsCurrent[k]; }

    public double getPower(int k) { return power[k]; }

    @Override
    public void buildCircuit(CircuitBuilder builder) {
        for (int k = 0; k < 3; k++) builder.addBranch(node(k), node(3), phases[k], this);
    }

    @Override
    public void finishSimulation(SimulationResults results) {
        for (int k = 0; k < 3; k++) {
            PhaseSource phase = phases[k];
            int n = Math.max(1, phase.samples);
            rmsVoltage[k] = Math.sqrt(phase.sumV2 / n);
            rmsCurrent[k] = Math.sqrt(phase.sumI2 / n);
            power[k] = phase.sumVI / n;
            phase.sumV2 = phase.sumI2 = phase.sumVI = 0;
            phase.samples = 0;
        }
    }

    /**
     * One phase: before each substep its EMF is {@code peak sin(startAngle + step * substep)}; after an accepted
     * substep it keeps the terminal voltage and current ({@code terminal}) and adds them to its sums. The angle moves
     * on by a tick when the tick's last substep is taken.
     */
    public static class PhaseSource extends MicroTickingElectricalProperties {
        private double startAngle;
        private double step;
        private double peak;
        private double v;
        double sumV2;
        double sumI2;
        double sumVI;
        int samples;
        private double[] terminal = new double[2];

        PhaseSource(double peak, double startAngle) {
            this.peak = peak;
            this.startAngle = startAngle;
            isForcedVoltageSource = true;
            resistance = RESISTANCE;
        }

        @Override
        public void tick(double[] voltages, int substep, int total, int node1, int node2) {
            step = 2 * Math.PI * FREQUENCY * seconds(total);
            v = peak * Math.sin(startAngle + step * substep);
            resistance = RESISTANCE;
            voltageSource = v;
        }

        @Override
        public void afterTick(double[] voltages, int node1, int node2, int substep, int total) {
            double volts = voltage(voltages, node1, node2, substep, total), amperes = current(volts);
            terminal[0] = volts;
            terminal[1] = amperes;
            sumV2 += volts * volts;
            sumI2 += amperes * amperes;
            sumVI += volts * amperes;
            samples++;
            if (substep == total - 1) startAngle = (startAngle + step * total) % (2 * Math.PI);
        }

        /** The terminal voltage and current of the last accepted substep. */
        public double[] terminal() { return terminal.clone(); }
    }
}
