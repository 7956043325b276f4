/* Stand-in for NeoForge FML's loader, which cannot be had here: hands Mixin's log to the game's log. */
package net.neoforged.fml.loading.mixin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/** Mixin's warnings and errors go to slf4j; its progress reports go there at debug level. */
final class HostMixinLogger extends LoggerAdapterAbstract {
    private final Logger logger;

    HostMixinLogger(String name) {
        super(name);
        logger = LoggerFactory.getLogger(name);
    }

    @Override public String getType() { return "slf4j"; }

    @Override
    public void catching(Level level, Throwable thrown) { log(level, "Catching " + thrown, thrown); }

    @Override
    public void log(Level level, String message, Object... params) {
        FormattedMessage formatted = new FormattedMessage(message, params);
        log(level, formatted.getMessage(), formatted.getThrowable());
    }

    @Override
    public void log(Level level, String message, Throwable thrown) {
        switch (level) {
            case FATAL, ERROR -> logger.error(message, thrown);
            case WARN -> logger.warn(message, thrown);
            case INFO, DEBUG -> logger.debug(message, thrown);
            case TRACE -> logger.trace(message, thrown);
        }
    }

    @Override
    public <T extends Throwable> T throwing(T thrown) {
        log(Level.WARN, "Throwing " + thrown, thrown);
        return thrown;
    }
}
