/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.network.chat;

/** Chat text: a literal, or a translation key with arguments. */
public interface Component {
    /** The text a server without languages can give: literals as they are, translations as their keys. */
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
}
