/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.infrastructure;

import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

/** A wire in the infrastructure, with the properties it is simulated with (a resistor, the same object each tick). */
public class ConnectionEntry {
    public final WireData wireData;
    private final ElectricalProperties properties;

    public ConnectionEntry(WireData wireData) {
        this.wireData = wireData;
        this.properties = new ElectricalProperties(wireData.resistance(), 0.0, 0.0);
    }

    public ElectricalProperties properties() { return properties; }
}
