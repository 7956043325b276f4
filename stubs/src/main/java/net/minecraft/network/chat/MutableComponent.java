/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args.clone();
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        // Formats only pile up here; in Minecraft a later colour replaces an earlier one and RESET
        // empties the style.
        style.addAll(Arrays.asList(formats));
        return this;
    }

    @Override
    public String getString() {
        return key == null ? literal : key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent c && java.util.Objects.equals(c.literal, literal) && java.util.Objects.equals(c.key, key)
                && Arrays.equals(c.args, args) && c.style.equals(style);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(literal, key, Arrays.hashCode(args), style); }

    @Override
    public String toString() { return key == null ? "literal{" + literal + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
