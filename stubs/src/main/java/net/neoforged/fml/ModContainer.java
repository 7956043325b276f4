/* Stand-in for NeoForge FML, which cannot be had here: only what WWPG calls, written from its callers. */
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** One loaded mod: its id, version and own event bus. */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final IModInfo modInfo;

    public ModContainer(String modId, String version, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
        ArtifactVersion artifactVersion = new DefaultArtifactVersion(version);
        // This IModInfo carries only the id and version, unlike NeoForge's, which holds all the
        // mod's metadata from its mods.toml.
        this.modInfo = new IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public ArtifactVersion getVersion() { return artifactVersion; }
        };
    }

    public String getModId() { return modId; }
    public IEventBus getEventBus() { return eventBus; }
    public IModInfo getModInfo() { return modInfo; }
}
