/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation.nodes;

/** A point of a CEE circuit: a node at a block ({@link InWorldNode}) or one made inside the circuit ({@link AttachedNode}). */
public interface Node {
}
