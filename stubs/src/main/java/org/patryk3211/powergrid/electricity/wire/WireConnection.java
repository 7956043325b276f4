/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.wire;

/** What a wire item holds between two clicks: the endpoint chosen first, and a half-made far end if any. */
public record WireConnection(IWireEndpoint endpoint, IWireEndpoint half) {
}
