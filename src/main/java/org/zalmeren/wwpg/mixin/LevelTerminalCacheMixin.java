/*
 * Gives every Level its own TerminalCache, created with the level. After a discard, the accessor
 * returns null, so callers must handle a missing cache.
 */
package org.zalmeren.wwpg.mixin;

import net.minecraft.world.level.Level;

import org.zalmeren.wwpg.wiring.TerminalCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Level.class)
abstract class LevelTerminalCacheMixin implements TerminalCache.Owner {
    @Unique
    private TerminalCache wwpg$terminalCache = new TerminalCache();

    @Override
    public TerminalCache wwpg$terminalCache() {
        return this.wwpg$terminalCache;
    }

    @Override
    public void wwpg$discardTerminalCache() {
        this.wwpg$terminalCache = null;
    }
}
