/* Stand-in for NeoForge FML's loader, which cannot be had here: finds the mods on the class path. */
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * A mod file is a class path entry (a folder or a jar) holding {@code META-INF/neoforge.mods.toml}: its mod ids
 * and their versions come from the {@code [[mods]]} tables, its mixin configs from the {@code [[mixins]]} tables, and the load order
 * its mods ask for from the {@code [[dependencies.<modId>]]} tables.
 */
public record ModFile(URI root, List<String> modIds, Map<String, String> versions, List<String> mixinConfigs,
                      List<Dependency> dependencies) {
    /** {@code modId} lists {@code dependency} with {@code ordering} {@code AFTER}, {@code BEFORE} or {@code NONE}. */
    public record Dependency(String modId, String dependency, String ordering) {}

    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    /**
     * Where mods are looked for: the thread's context class loader if it is set (a test may give one that adds a
     * mod; it also sees its parents' files), else this class's loader.
     */
    public static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ModFile.class.getClassLoader();
    }

    public static List<ModFile> findAll() {
        List<ModFile> files = new ArrayList<>();
        try {
            for (URL toml : Collections.list(loader().getResources(MODS_TOML))) {
                String url = toml.toString();
                URI root = URI.create(url.substring(0, url.length() - MODS_TOML.length()));
                List<String> modIds = new ArrayList<>();
                Map<String, String> versions = new HashMap<>();
                List<String> mixinConfigs = new ArrayList<>();
                List<Dependency> dependencies = new ArrayList<>();
                try (InputStream in = toml.openStream()) {
                    readToml(in, modIds, versions, mixinConfigs, dependencies);
                }
                files.add(new ModFile(root, List.copyOf(modIds), Map.copyOf(versions), List.copyOf(mixinConfigs), List.copyOf(dependencies)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files;
    }

    /** Reads {@code key = "value"} lines by table; multi-line strings are skipped. */
    private static void readToml(InputStream in, List<String> modIds, Map<String, String> versions, List<String> mixinConfigs,
                                 List<Dependency> dependencies) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String table = "";
        String openString = null;
        String dependency = null;
        String tableModId = null;
        String tableVersion = null;
        String ordering = "NONE";
        for (String line; ; ) {
            line = reader.readLine();
            if ((line == null || line.strip().startsWith("[")) && dependency != null) {
                dependencies.add(new Dependency(table.substring(15, table.length() - 2), dependency, ordering));
                dependency = null;
                ordering = "NONE";
            }
            if (line == null) break;
            line = line.strip();
            if (openString != null) {
                if (line.contains(openString)) openString = null;
                continue;
            }
            if (line.startsWith("[")) {
                table = line;
                tableModId = null;
                tableVersion = null;
                continue;
            }
            int equals = line.indexOf('=');
            if (line.startsWith("#") || equals < 0) continue;
            String key = line.substring(0, equals).strip();
            String value = line.substring(equals + 1).strip();
            for (String quotes : List.of("'''", "\"\"\"")) {
                if (value.startsWith(quotes) && value.indexOf(quotes, 3) < 0) openString = quotes;
            }
            // Only double-quoted values are read, so a single-quoted literal string, which TOML
            // allows and NeoForge's parser reads, is skipped.
            if (openString != null || value.length() < 2 || value.charAt(0) != '"') continue;
            value = value.substring(1, value.indexOf('"', 1));
            if (table.equals("[[mods]]") && key.equals("modId")) modIds.add(tableModId = value);
            // A version of ${file.jarVersion} is kept as written, unlike NeoForge, which replaces
            // it with the jar manifest's Implementation-Version.
            if (table.equals("[[mods]]") && key.equals("version")) tableVersion = value;
            if (tableModId != null && tableVersion != null) versions.put(tableModId, tableVersion);
            if (table.equals("[[mixins]]") && key.equals("config")) mixinConfigs.add(value);
            if (table.startsWith("[[dependencies.") && key.equals("modId")) dependency = value;
            if (table.startsWith("[[dependencies.") && key.equals("ordering")) ordering = value;
        }
    }

    /** The version its {@code [[mods]]} table gives the mod ("0" if none). */
    public String version(String modId) { return versions.getOrDefault(modId, "0"); }

    /** The class of this file annotated {@code @Mod(modId)}, found by reading class files, so no class loads early. */
    public String findModClass(String modId) {
        try (FileSystem jar = root.getScheme().equals("jar") ? FileSystems.newFileSystem(root, Map.of()) : null;
             Stream<Path> files = Files.walk(jar != null ? jar.getPath("/") : Path.of(root))) {
            List<String> found = new ArrayList<>();
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = modClassName(Files.readAllBytes(file), modId);
                if (name != null) found.add(name);
            }
            // A mod with no @Mod class, or with several, fails here, unlike NeoForge, which
            // accepts both and constructs each class meant for the running side.
            if (found.size() != 1) throw new IllegalStateException("Expected one @Mod(\"" + modId + "\") class in " + root + ", found " + found);
            return found.getFirst();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String modClassName(byte[] classFile, String modId) {
        ClassReader reader = new ClassReader(classFile);
        String[] found = new String[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!descriptor.equals(MOD_ANNOTATION)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if (name.equals("value") && value.equals(modId)) found[0] = reader.getClassName().replace('/', '.');
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found[0];
    }
}
