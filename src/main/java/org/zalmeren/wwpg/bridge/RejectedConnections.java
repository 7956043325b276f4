/*
 * Declares one accessor that exposes a map from Node keys to String values.
 */
package org.zalmeren.wwpg.bridge;

import com.george_vi.electroenergetics.foundation.nodes.Node;

import java.util.Map;

public interface RejectedConnections {
    Map<Node, String> wwpg$rejectedConnections();
}
