/*
 * Part of the example host: a stand-in for the NeoForge mod loader's part. A child-first class loader
 * that defines the game's, TACZ's and the mod's classes itself, after the real Mixin library has
 * applied the mod's mixins to them.
 */
package host.launch;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.ClassInfo;

/**
 * Child-first loader; one per run, so static state in the loaded classes is fresh each run.
 */
public class TransformingLoader extends ClassLoader {
    private static final String[] OWN = {
        "com.brarira.", "com.tacz.", "com.mojang.", "net.minecraft.", "net.neoforged.neoforge.",
        "net.neoforged.fml.", "net.neoforged.api.", "com.example.", "host."
    };

    private static final String MIXIN_MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";

    /** Transformed class bytes and the mixins applied to them, shared by all loaders. */
    private static final Map<String, Transformed> CACHE = new HashMap<>();

    private final PrintStream out;
    private final Set<String> reported = new HashSet<>();

    private record Transformed(byte[] bytes, List<String> mixins) {
    }

    static {
        registerAsParallelCapable();
    }

    public TransformingLoader(ClassLoader parent, PrintStream out) {
        super("taczeject-host", parent);
        this.out = out;
    }

    static boolean isOwn(String name) {
        if (name.startsWith("host.launch.")) {
            return false;
        }
        for (String prefix : OWN) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isOwn(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                Transformed t = transformed(name);
                c = defineClass(name, t.bytes(), 0, t.bytes().length);
                report(name, t.mixins());
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private void report(String target, List<String> mixins) {
        synchronized (reported) {
            for (String mixin : mixins) {
                if (reported.add(mixin + " -> " + target)) {
                    out.println("mixin applied: " + mixin + " -> " + target);
                }
            }
        }
    }

    private static Transformed transformed(String name) throws ClassNotFoundException {
        synchronized (CACHE) {
            Transformed t = CACHE.get(name);
            if (t == null) {
                t = transform(name);
                CACHE.put(name, t);
            }
            return t;
        }
    }

    private static Transformed transform(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = Launch.Service.classBytes(name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        var transformer = Launch.transformer();
        if (bytes == null) {
            // Mixin may generate classes of its own (for example argument holders)
            bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
            return new Transformed(bytes, List.of());
        }
        byte[] original = bytes;
        bytes = transformer.transformClassBytes(name, name, bytes);
        return new Transformed(bytes, appliedMixins(original, bytes));
    }

    /**
     * Mixins that Mixin merged into a class: named by the @MixinMerged marks on the members it added, and
     * accessor mixins by the interfaces it added.
     */
    private static List<String> appliedMixins(byte[] original, byte[] transformed) {
        Set<String> mixins = new TreeSet<>();
        ClassVisitor marks = new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        return merged(annotation, mixins);
                    }
                };
            }

            @Override
            public FieldVisitor visitField(int access, String name, String desc, String sig, Object value) {
                return new FieldVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        return merged(annotation, mixins);
                    }
                };
            }
        };
        ClassReader reader = new ClassReader(transformed);
        reader.accept(marks, ClassReader.SKIP_CODE);
        List<String> before = List.of(new ClassReader(original).getInterfaces());
        for (String iface : reader.getInterfaces()) {
            if (!before.contains(iface) && ClassInfo.isMixin(iface)) {
                mixins.add(iface.replace('/', '.'));
            }
        }
        return List.copyOf(mixins);
    }

    private static AnnotationVisitor merged(String annotation, Set<String> mixins) {
        if (!MIXIN_MERGED.equals(annotation)) {
            return null;
        }
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public void visit(String name, Object value) {
                if ("mixin".equals(name)) {
                    mixins.add((String) value);
                }
            }
        };
    }
}
