/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.node;

/** A node, coupling or wire: what a network is built from. */
public interface INetworkElement {
}
