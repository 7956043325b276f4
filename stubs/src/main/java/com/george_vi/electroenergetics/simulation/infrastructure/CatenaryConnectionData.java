/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.infrastructure;

import com.george_vi.electroenergetics.simulation.WireType;

/** A catenary span: a wire trains draw from. */
public class CatenaryConnectionData extends WireData {
    public CatenaryConnectionData(WireType wireType, double length) { super(wireType, length); }
}
