/*
 * Finds the guarded solver library bundled under a folder named for the running OS and
 * architecture and copies it to a temporary file. Returns null when nothing is bundled for this
 * platform.
 */
package org.zalmeren.wwpg.bridge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.zalmeren.wwpg.WorldWidePowerGrid;

/**
 * Installs the guarded native PG solver that WWPG ships for this OS and architecture, as the resource
 * {@code /natives/<os>-<arch>/<library>}. PG's own native library is never used.
 */
public final class NativeBootstrap {
    /**
     * mapLibraryName adds the platform's prefix and suffix, e.g. libwwpg_pg_guarded.so on Linux or
     * wwpg_pg_guarded.dll on Windows.
     */
    private static final String LIBRARY = System.mapLibraryName("wwpg_pg_guarded");

    private NativeBootstrap() {
    }

    /** Copies the guarded library out to a temporary file and returns its path; null when none ships. */
    public static Path installGuarded() throws IOException {
        String platform = platform();
        try (InputStream library = NativeBootstrap.class.getResourceAsStream("/natives/" + platform + "/" + LIBRARY)) {
            if (library == null) {
                WorldWidePowerGrid.LOGGER.info("No guarded native PG solver ships for {}; PG keeps its Java backend", platform);
                return null;
            }
            // createTempFile already makes an empty file, so the copy needs REPLACE_EXISTING or it
            // would fail. deleteOnExit removes the copy when the JVM exits normally.
            Path installed = Files.createTempFile("wwpg-", "-" + LIBRARY);
            installed.toFile().deleteOnExit();
            Files.copy(library, installed, StandardCopyOption.REPLACE_EXISTING);
            return installed;
        }
    }

    /** For example linux-x86_64, windows-x86_64 or macos-aarch64. */
    static String platform() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        // Windows and macOS names collapse to one word; other names keep their lowercase text with
        // spaces turned into underscores. amd64 becomes x86_64, so Linux on amd64 reads
        // /natives/linux-x86_64/libwwpg_pg_guarded.so.
        return (os.startsWith("windows") ? "windows" : os.startsWith("mac") ? "macos" : os.replace(' ', '_')) + "-"
            + (arch.equals("amd64") || arch.equals("x86_64") ? "x86_64" : arch.equals("arm64") ? "aarch64" : arch);
    }
}
