/* Stand-in for Create's catnip library, which cannot be had here: only what WWPG calls, written from its callers. */
package net.createmod.catnip.lang;

/**
 * Builds a piece of text for a mod's namespace from literal text and translation keys. The server holds no
 * language, so a translated part reads as its full key, as the game shows a key that has no translation.
 */
public class LangBuilder {
    private final String namespace;
    private final StringBuilder text = new StringBuilder();

    public LangBuilder(String namespace) { this.namespace = namespace; }

    /** Appends the text of the key {@code namespace.key}. */
    public LangBuilder translate(String key) {
        text.append(namespace).append('.').append(key);
        return this;
    }

    public LangBuilder text(String literal) {
        text.append(literal);
        return this;
    }

    public String string() { return text.toString(); }
}
