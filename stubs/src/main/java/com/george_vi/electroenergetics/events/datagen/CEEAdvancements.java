/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.events.datagen;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/** CEE's advancements; each remembers the players it was awarded to. */
public final class CEEAdvancements {
    public static final Advancement CONNECT_WIRES = new Advancement("connect_wires");

    private CEEAdvancements() {}

    public static final class Advancement {
        public final String id;
        private final Set<UUID> awarded = Collections.newSetFromMap(new ConcurrentHashMap<>());

        Advancement(String id) { this.id = id; }

        public void awardTo(Player player) { awarded.add(player.getUUID()); }

        public boolean isAwarded(Player player) { return awarded.contains(player.getUUID()); }
    }
}
