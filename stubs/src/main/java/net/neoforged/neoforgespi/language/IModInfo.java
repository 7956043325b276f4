/* Stand-in for NeoForge FML, which cannot be had here: only what WWPG calls, written from its callers. */
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/** What a mod's {@code [[mods]]} table says of it. */
public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();
}
