/* Stand-in for Mojang's Brigadier, which cannot be had here: only what WWPG calls, written from its callers. */
package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;

/** A word of a command line, what runs when the line ends here, and the words that may follow. */
public class CommandNode<S> {
    private final String name;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    /**
     * Concrete here; Brigadier's CommandNode is abstract with a protected constructor.
     */
    public CommandNode(String name, Command<S> command) {
        this.name = name;
        this.command = command;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getChild(String name) { return children.get(name); }

    /** Adds the node, or merges it into the child of the same name. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        node.children.values().forEach(existing::addChild);
    }
}
