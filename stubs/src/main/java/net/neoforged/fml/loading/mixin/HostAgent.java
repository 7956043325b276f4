/* Stand-in for NeoForge FML's loader, which cannot be had here: applies the mods' mixins as classes load. */
package net.neoforged.fml.loading.mixin;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import net.neoforged.fml.loading.ModFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * The Java agent of the stand-in jar ({@code java -javaagent:wwpg-stubs-1.0.0.jar}). Before the main class runs,
 * it starts Mixin and MixinExtras with the mixin configs that the mod files on the class path name, as a client
 * with an integrated server, and from then on hands every class that loads to Mixin's transformer.
 */
public final class HostAgent {
    /** Libraries that make up the loader itself; no mixin targets them, and Mixin loads them while it works. */
    private static final List<String> OWN_PACKAGES = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "com.llamalad7.mixinextras.", "org.objectweb.asm.", "com.google.", "org.slf4j.",
            HostAgent.class.getPackageName() + ".");

    private static volatile boolean started;

    private HostAgent() {}

    /**
     * Mixin moves a mixin's anonymous classes into the target under new names (synthetic classes) that no class
     * file holds; each one the transformed class names is written to a small jar that the class path then serves.
     */
    private static void defineSynthetic(IMixinTransformer transformer, Instrumentation instrumentation, byte[] bytes)
            throws IOException {
        Set<String> names = new HashSet<>();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override public MethodVisitor visitMethod(int access, String n, String d, String s, String[] e) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override public void visitTypeInsn(int opcode, String type) { names.add(type); }
                };
            }
        }, ClassReader.SKIP_DEBUG);
        for (String internal : names) {
            String name = internal.replace('/', '.');
            var info = transformer.getExtensions().getSyntheticClassRegistry().findSyntheticClass(name);
            if (info == null || info.isLoaded()) continue;
            byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (generated == null) continue;
            Path jar = Files.createTempFile("mixin-synthetic", ".jar");
            jar.toFile().deleteOnExit();
            try (var out = new JarOutputStream(Files.newOutputStream(jar))) {
                out.putNextEntry(new JarEntry(internal + ".class"));
                out.write(generated);
            }
            instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar.toFile()));
        }
    }

    /** Whether this JVM was started with the agent, so that mixins apply. */
    public static boolean isStarted() { return started; }

    public static void premain(String arguments, Instrumentation instrumentation) {
        MixinBootstrap.init();
        if (!(MixinService.getService() instanceof HostMixinService service)) {
            throw new IllegalStateException("Mixin chose the service " + MixinService.getService().getName() + ", not the host's");
        }
        IMixinTransformer transformer = service.createTransformer();
        MixinExtrasBootstrap.init();
        for (ModFile file : ModFile.findAll()) {
            for (String config : file.mixinConfigs()) {
                Mixins.addConfiguration(config);
                // Mixin only logs a config it cannot read; the game would not start without it.
                if (Mixins.getConfigs().stream().map(Config::getName).noneMatch(config::equals)) {
                    throw new IllegalStateException("Mixin config " + config + " of " + file.root() + " could not be read");
                }
            }
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        service.enterDefaultPhase();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                if (loader == null || className == null || redefined != null) return null;
                String name = className.replace('/', '.');
                if (OWN_PACKAGES.stream().anyMatch(name::startsWith)) return null;
                try {
                    byte[] transformed = transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), name, bytes);
                    if (transformed != bytes) defineSynthetic(transformer, instrumentation, transformed);
                    return transformed == bytes ? null : transformed;
                } catch (Throwable failure) {
                    // The JVM drops what a class transformer throws and loads the class unchanged; the game
                    // stops instead, and so does the host. The report goes to the process's own error stream,
                    // which a test runner that captures System.err still shows.
                    PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
                    err.println("Mixin could not transform " + name + "; stopping");
                    failure.printStackTrace(err);
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
        started = true;
    }
}
