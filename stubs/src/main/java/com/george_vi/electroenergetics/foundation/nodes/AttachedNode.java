/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation.nodes;

/** A node made inside the circuit (a wire cut, a contact), told apart by its number. */
public record AttachedNode(long id) implements Node {
}
