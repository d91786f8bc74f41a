package se.pelrabex.extender;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import se.pelrabex.extensions.store.MTStore;

/**
 * Runs the extensions of the program: each jar in the extensions directory is
 * an OSGi bundle, installed and started in an embedded Felix framework.
 */
public final class ExtensionFramework {

    private static Framework framework;

    private static File extensionsDirectory;

    private ExtensionFramework() {
    }

    public static synchronized void start(File extensionsDir) throws IOException, BundleException {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix-cache").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        extensionsDirectory = extensionsDir;
        extensionsDir.mkdirs();
        File[] jars = extensionsDir.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                install(jar);
            }
        }
    }

    public static File getExtensionsDirectory() {
        return extensionsDirectory;
    }

    /**
     * Installs and starts the bundle of the jar.
     */
    public static Bundle install(File jar) throws BundleException {
        Bundle bundle = framework.getBundleContext().installBundle(jar.toURI().toString());
        bundle.start();
        return bundle;
    }

    /**
     * @return the installed extensions, the framework's own bundle aside
     */
    public static List<Bundle> getInstalledPlugins() {
        List<Bundle> plugins = new ArrayList<>();
        if (framework != null) {
            for (Bundle bundle : framework.getBundleContext().getBundles()) {
                if (bundle.getBundleId() != Constants.SYSTEM_BUNDLE_ID) {
                    plugins.add(bundle);
                }
            }
        }
        return plugins;
    }

    /**
     * @return a new instance of each service of the type in META-INF/services
     */
    public static <T> List<T> getServices(Class<T> type) {
        List<T> services = new ArrayList<>();
        ServiceLoader.load(type, ExtensionFramework.class.getClassLoader()).forEach(services::add);
        return services;
    }

    public static MTStore getStore() {
        return getServices(MTStore.class).stream().findFirst().orElse(null);
    }
}
