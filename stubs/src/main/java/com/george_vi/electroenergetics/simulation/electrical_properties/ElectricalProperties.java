/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.electrical_properties;

/** The electrical behaviour of one CEE device. */
public class ElectricalProperties {
}
