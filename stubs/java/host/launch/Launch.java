/*
 * Part of the example host: a stand-in for the NeoForge mod loader's part. It boots the real Mixin
 * library, has it apply the mod's mixins (taczeject.mixins.json) and runs host.Host in a fresh
 * TransformingLoader.
 */
package host.launch;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * Main class of the example host.
 */
public final class Launch {
    private static IMixinTransformer transformer;

    private Launch() {
    }

    public static void main(String[] args) {
        run(args, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        System.out.flush();
    }

    /**
     * Runs the host with input as its stdin and returns all it printed, the mixin-applied lines included.
     */
    public static String run(String[] args, String input) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(buf, true, StandardCharsets.UTF_8);
        run(args, new BufferedReader(new StringReader(input)), out);
        out.flush();
        return buf.toString(StandardCharsets.UTF_8);
    }

    /**
     * Runs host.Host.run(args, in, out) in a fresh TransformingLoader.
     */
    public static void run(String[] args, BufferedReader in, PrintStream out) {
        TransformingLoader loader = new TransformingLoader(Launch.class.getClassLoader(), out);
        try {
            Class<?> host = Class.forName("host.Host", true, loader);
            host.getMethod("run", String[].class, BufferedReader.class, PrintStream.class).invoke(null, args, in, out);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot start host.Host", e);
        }
    }

    /**
     * Boots Mixin once per JVM and returns its transformer.
     */
    static synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            System.setProperty("mixin.service", Service.class.getName());
            MixinBootstrap.init();
            Mixins.addConfiguration("taczeject.mixins.json");
            // The side is fixed to CLIENT whatever the run, where a real loader sets it from the
            // environment it starts in.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            try {
                // gotoPhase is package-private; a real launcher moves through the phases as the game starts.
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot move Mixin to its DEFAULT phase", e);
            }
            transformer = Service.createTransformer();
        }
        return transformer;
    }

    /**
     * Tells Mixin which service class to use.
     */
    public static class Bootstrap implements IMixinServiceBootstrap {
        @Override
        public String getName() {
            return "TaczEjectHost";
        }

        @Override
        public String getServiceClassName() {
            return Service.class.getName();
        }

        @Override
        public void bootstrap() {
        }
    }

    /**
     * Mixin's global properties, kept in a map.
     */
    public static class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new HashMap<>();

        private record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T getProperty(IPropertyKey key) {
            return (T) values.get(((Key) key).name());
        }

        @Override
        public synchronized void setProperty(IPropertyKey key, Object value) {
            values.put(((Key) key).name(), value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(((Key) key).name(), defaultValue);
        }

        @Override
        public synchronized String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(((Key) key).name());
            return value == null ? defaultValue : value.toString();
        }
    }

    /**
     * Mixin service of the example host: class bytes and resources come from the application class loader.
     */
    public static class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        private static IMixinTransformerFactory factory;

        static IMixinTransformer createTransformer() {
            if (factory == null) {
                throw new IllegalStateException("Mixin did not offer its transformer factory");
            }
            return factory.createTransformer();
        }

        static ClassLoader appLoader() {
            return Launch.class.getClassLoader();
        }

        /**
         * The class file of name (dotted or internal form) from the application class loader, or null.
         */
        static byte[] classBytes(String name) throws IOException {
            try (InputStream in = appLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
                return in == null ? null : in.readAllBytes();
            }
        }

        @Override
        public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory f) {
                factory = f;
            }
            super.offer(internal);
        }

        @Override
        public String getName() {
            return "TaczEjectHost";
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public IClassProvider getClassProvider() {
            return this;
        }

        @Override
        public IClassBytecodeProvider getBytecodeProvider() {
            return this;
        }

        /**
         * This service reports no transformer provider, class tracker or audit trail, so Mixin
         * gets none of these from it.
         */
        @Override
        public ITransformerProvider getTransformerProvider() {
            return null;
        }

        @Override
        public IClassTracker getClassTracker() {
            return null;
        }

        @Override
        public IMixinAuditTrail getAuditTrail() {
            return null;
        }

        @Override
        public Collection<String> getPlatformAgents() {
            return List.of();
        }

        @Override
        public IContainerHandle getPrimaryContainer() {
            return new ContainerHandleVirtual(getName());
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            return appLoader().getResourceAsStream(name);
        }

        /**
         * This service always reports an empty class path.
         */
        @Override
        @Deprecated
        public URL[] getClassPath() {
            return new URL[0];
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            return Class.forName(name, true, appLoader());
        }

        @Override
        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, appLoader());
        }

        @Override
        public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, appLoader());
        }

        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return getClassNode(name, true, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return getClassNode(name, runTransformers, 0);
        }

        /**
         * runTransformers is ignored here, so the node is always read from the unmodified class
         * file of the application class loader; Mixin's interface asks that the service's
         * transformers be run on the class when the flag is true.
         */
        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
                throws ClassNotFoundException, IOException {
            byte[] bytes = classBytes(name);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, readerFlags);
            return node;
        }
    }
}
