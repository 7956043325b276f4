/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
