/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.electrical_properties;

/**
 * The electrical behaviour of one CEE device between two nodes, for one step: a resistance with a source.
 * Current through the branch from node1 to node2 is {@code (V1 - V2) / resistance - currentSource} for a current
 * source (it drives current into node1), and {@code (V1 - V2 - voltageSource) / resistance} for a voltage source
 * (it holds node1 above node2; a zero resistance is an ideal source). A voltage source has no current source.
 */
public class ElectricalProperties {
    public double resistance;
    public double currentSource;
    public double voltageSource;
    private ElectricalProperties inverse;

    public ElectricalProperties(double resistance, double currentSource, double voltageSource) {
        this.resistance = resistance;
        this.currentSource = currentSource;
        this.voltageSource = voltageSource;
    }

    /** 1 / resistance; infinite for a zero resistance. */
    public double conductance() { return 1.0 / resistance; }

    public double currentSource() { return currentSource; }

    public double voltageSource() { return voltageSource; }

    public boolean isVoltageSource() { return voltageSource != 0.0; }

    public boolean isCurrentSource() { return !isVoltageSource() && currentSource != 0.0; }

    /** The same branch seen from node2 to node1: a live view with its sources reversed; its inverse is this. */
    public ElectricalProperties invert() {
        if (inverse == null) inverse = new Inverted(this);
        return inverse;
    }

    private static final class Inverted extends ElectricalProperties {
        private final ElectricalProperties source;

        Inverted(ElectricalProperties source) {
            super(source.resistance, 0.0, 0.0);
            this.source = source;
        }

        @Override public double conductance() { return source.conductance(); }
        @Override public double currentSource() { return -source.currentSource(); }
        @Override public double voltageSource() { return -source.voltageSource(); }
        @Override public boolean isVoltageSource() { return source.isVoltageSource(); }
        @Override public boolean isCurrentSource() { return source.isCurrentSource(); }
        @Override public ElectricalProperties invert() { return source; }
    }
}
