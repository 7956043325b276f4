/* Stand-in for Mojang's Brigadier, which cannot be had here: only what WWPG calls, written from its callers. */
package com.mojang.brigadier.context;

/** One run of a command: who runs it. */
public class CommandContext<S> {
    private final S source;

    /**
     * Holds only the source. Brigadier's context also carries parsed arguments.
     */
    public CommandContext(S source) { this.source = source; }

    public S getSource() { return source; }
}
