/*
 * Declares a single hook for moving an open wire cut handle from one connection entry to another,
 * given the attached node and the wire's total length.
 */
package org.zalmeren.wwpg.bridge;

import com.george_vi.electroenergetics.foundation.nodes.AttachedNode;
import com.george_vi.electroenergetics.simulation.infrastructure.ConnectionEntry;
import com.george_vi.electroenergetics.simulation.infrastructure.WireSimulationState;

/** Transfers an open wire cut from one connection to another. */
public interface MovingWireCuts {
    boolean wwpg$transferCut(WireSimulationState.WireCutHandle handle, AttachedNode node,
        ConnectionEntry oldConnection, ConnectionEntry newConnection, float totalLength);
}
