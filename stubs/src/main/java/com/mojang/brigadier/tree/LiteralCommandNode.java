/* Stand-in for Mojang's Brigadier, which cannot be had here: only what WWPG calls, written from its callers. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

/** A node matched by its literal word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    /**
     * Brigadier's constructor also takes requirement, redirect, modifier and forks.
     */
    public LiteralCommandNode(String literal, Command<S> command) {
        super(literal, command);
    }
}
