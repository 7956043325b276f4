/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.foundation.blockEntity.behaviour;

/** The key of a kind of behaviour; a smart block entity holds at most one behaviour per type. */
public class BehaviourType<T extends BlockEntityBehaviour> {
    private final String name;

    public BehaviourType(String name) { this.name = name; }

    public BehaviourType() { this(""); }

    public String getName() { return name; }
}
