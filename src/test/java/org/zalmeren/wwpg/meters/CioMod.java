/*
 * Makes the mod loader see CIO as installed by writing a temporary mod root and putting it on the
 * current thread's context class loader. The root holds a neoforge.mods.toml with CIO's mod id and
 * the given version, plus a copy of this class's compiled bytes as the @Mod entry point. install
 * has to run before ModLoader.loadMods on the same thread, because the loader finds the root only
 * through that context class loader. The version written here is what WWPG checks when deciding
 * whether to register the inverter adapter.
 */
package org.zalmeren.wwpg.meters;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/**
 * The CIO stand-in as an installed mod: a mod root holding its mods.toml at a chosen version and this entry
 * class, put in front of the loader before the mods load (the stand-in's classes are always on the class path;
 * without this root CIO counts as absent).
 */
@Mod("createinteroperable")
public final class CioMod {
    /**
     * The body is empty: the class only needs to exist as the entry point for the mod id.
     */
    public CioMod(IEventBus modBus, ModContainer container) {
    }

    /** Installs CIO at that version for this JVM's mod loading. */
    static void install(String version) {
        // Each call makes a new temporary directory, so a second install never writes into an
        // earlier root.
        try {
            Path root = Files.createTempDirectory("cio-mod");
            Path toml = root.resolve("META-INF/neoforge.mods.toml");
            Files.createDirectories(toml.getParent());
            // The version is pasted between quotes without escaping, so it must not contain a
            // double quote or a line break.
            Files.writeString(toml, "modLoader = \"javafml\"\nloaderVersion = \"[4,)\"\nlicense = \"All Rights Reserved\"\n\n"
                    + "[[mods]]\nmodId = \"createinteroperable\"\nversion = \"" + version + "\"\n");
            // Turns the binary class name into a resource path, so org.zalmeren.wwpg.meters.CioMod
            // becomes org/zalmeren/wwpg/meters/CioMod.class.
            String name = CioMod.class.getName().replace('.', '/') + ".class";
            Path entry = root.resolve(name);
            Files.createDirectories(entry.getParent());
            // Copies the compiled class from the class path into the root; if the resource cannot
            // be found the stream is null and readAllBytes throws.
            try (InputStream in = CioMod.class.getClassLoader().getResourceAsStream(name)) {
                Files.write(entry, in.readAllBytes());
            }
            // The new loader searches the root and falls back to CioMod's own loader, not to any
            // earlier context loader, so each install replaces the previous root.
            Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{root.toUri().toURL()},
                    CioMod.class.getClassLoader()));
        } catch (MalformedURLException e) {
            // A temporary directory path always converts to a URL, so this case is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            // File errors are rethrown unchecked because install is called from test setup that
            // declares no exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
