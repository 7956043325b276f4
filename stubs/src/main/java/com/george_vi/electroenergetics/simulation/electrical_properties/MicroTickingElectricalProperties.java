/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.electrical_properties;

/**
 * Properties with state that change every substep. Before a substep, {@link #tick} sets resistance and sources for
 * it from the state; after an accepted substep, {@link #afterTick} updates the state from the solved voltages.
 * Voltages are laid out per node, {@code voltages[node * total + step]}. A game tick lasts {@link #TICK_SECONDS}
 * and is split into {@code total} substeps.
 */
public abstract class MicroTickingElectricalProperties extends ElectricalProperties {
    public static final double TICK_SECONDS = 0.05;
    /** Stamped as a voltage source even while its voltage is zero. */
    public boolean isForcedVoltageSource;

    protected MicroTickingElectricalProperties() {
        super(1.0, 0.0, 0.0);
    }

    @Override
    public boolean isVoltageSource() { return isForcedVoltageSource || super.isVoltageSource(); }

    /** Sets this substep's resistance and sources; the voltages are those of the earlier substeps. */
    public void tick(double[] voltages, int step, int total, int node1, int node2) {
    }

    /** Takes the accepted solution of substep {@code step}. */
    public void afterTick(double[] voltages, int node1, int node2, int step, int total) {
    }

    protected static double seconds(int total) { return TICK_SECONDS / Math.max(1, total); }

    /** V1 - V2 at the step. */
    protected static double voltage(double[] voltages, int node1, int node2, int step, int total) {
        return voltages[node1 * total + step] - voltages[node2 * total + step];
    }

    /** Current from node1 to node2 through this branch at the step, with this substep's stamp. */
    protected double current(double voltage) {
        return isVoltageSource() ? (voltage - voltageSource) / resistance : voltage / resistance - currentSource;
    }
}
