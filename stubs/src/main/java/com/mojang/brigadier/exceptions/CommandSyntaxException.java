/* Stand-in for Mojang's Brigadier, which cannot be had here: only what WWPG calls, written from its callers. */
package com.mojang.brigadier.exceptions;

/** A command line that names no command, or a command that refuses to run. */
public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's constructor takes an exception type, not a plain string.
     */
    public CommandSyntaxException(String message) { super(message); }
}
