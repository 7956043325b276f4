/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Create's sounds. No one hears them here; each remembers where in a level it was played. */
public final class AllSoundEvents {
    public static final SoundEntry DENY = new SoundEntry("deny");
    public static final SoundEntry WRENCH_REMOVE = new SoundEntry("wrench_remove");

    private AllSoundEvents() {}

    public static final class SoundEntry {
        public final String id;
        private final Map<Level, List<BlockPos>> played = new WeakHashMap<>();

        SoundEntry(String id) { this.id = id; }

        /**
         * Unlike Create, no sound is played for nearby players; the position is only recorded
         * under its level.
         */
        public synchronized void playOnServer(Level level, BlockPos pos) {
            played.computeIfAbsent(level, key -> new ArrayList<>()).add(pos.immutable());
        }

        public synchronized List<BlockPos> playedAt(Level level) { return List.copyOf(played.getOrDefault(level, List.of())); }
    }
}
