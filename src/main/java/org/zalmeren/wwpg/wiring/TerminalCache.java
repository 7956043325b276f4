package org.zalmeren.wwpg.wiring;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.zalmeren.wwpg.extension.ApiElectric;

/** Per-level cache of terminal endpoints, keyed by block position. */
public final class TerminalCache {
    /**
     * Live mutable maps are handed out directly, and callers read and write them without copying.
     */
    private final Map<BlockPos, CeeElectric> cee = new HashMap<>();
    private final Map<BlockPos, ApiElectric> api = new HashMap<>();
    private final Map<BlockPos, String> apiFailures = new HashMap<>();

    /** Implemented by {@code net.minecraft.world.level.Level}. */
    public interface Owner {
        TerminalCache wwpg$terminalCache();

        /** Discards the level's terminal cache. */
        void wwpg$discardTerminalCache();
    }

    public static TerminalCache get(Level level) {
        // A null level yields null. Any other level is cast to Owner, which throws if it does not
        // implement Owner.
        return level == null ? null : ((Owner) level).wwpg$terminalCache();
    }

    /** Discards the terminal cache of the level. */
    public static void unload(Level level) {
        ((Owner) level).wwpg$discardTerminalCache();
    }

    public Map<BlockPos, CeeElectric> cee() {
        return cee;
    }

    public Map<BlockPos, ApiElectric> api() {
        return api;
    }

    public Map<BlockPos, String> apiFailures() {
        return apiFailures;
    }
}
