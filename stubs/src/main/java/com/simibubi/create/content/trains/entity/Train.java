/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.content.trains.entity;

import java.util.List;
import java.util.UUID;

/** A train: its carriages, front to back. */
public class Train {
    public final UUID id;
    public final List<Carriage> carriages;

    public Train(UUID id, List<Carriage> carriages) {
        this.id = id;
        this.carriages = List.copyOf(carriages);
    }
}
