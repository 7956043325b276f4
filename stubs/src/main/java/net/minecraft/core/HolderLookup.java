/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.core;

/** Lookups of registered things; save and load methods receive the server's. */
public interface HolderLookup {
    interface Provider {
    }
}
