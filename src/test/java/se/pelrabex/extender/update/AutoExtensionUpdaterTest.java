package se.pelrabex.extender.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.gui.ExtensionUpdateDialog;

class AutoExtensionUpdaterTest {

    private static final Extension.Version APPLICATION = new Extension.Version("1.0.0");

    private static void bundleJar(Path jar, String name, String version) throws IOException {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", name);
        attributes.putValue("Bundle-Version", version);
        new JarOutputStream(Files.newOutputStream(jar), manifest).close();
    }

    private static Bundle bundle(String name) {
        return ExtensionFramework.getInstalledPlugins().stream()
                .filter(b -> name.equals(b.getSymbolicName())).findFirst().orElseThrow();
    }

    @Test
    void installsChecksAndUpdatesFromTheCatalog(@TempDir Path dir) throws Exception {
        Path extensions = Files.createDirectories(dir.resolve("extensions"));
        Path catalog = Files.createDirectories(dir.resolve("catalog"));
        bundleJar(extensions.resolve("modeler.jar"), "acme.modeler", "1.2.0");
        bundleJar(catalog.resolve("modeler-1.9.0.jar"), "acme.modeler", "1.9.0");
        bundleJar(catalog.resolve("modeler-1.10.0.jar"), "acme.modeler", "1.10.0");
        bundleJar(catalog.resolve("viewer-1.0.0.jar"), "acme.viewer", "1.0.0");
        Files.writeString(catalog.resolve("catalog.txt"), "# name;version;requires;jar[;releaseNotesUrl]\n"
                + "acme.modeler;1.9.0;1.0.0;modeler-1.9.0.jar\n"
                + "acme.modeler;1.10.0;0.9.0;modeler-1.10.0.jar;notes/1.10.html\n"
                + "acme.modeler;2.0.0;2.0.0;modeler-2.0.0.jar\n"
                + "acme.viewer;1.0.0;1.0.0;viewer-1.0.0.jar\n");
        ExtensionFramework.start(extensions.toFile());
        URL catalogUrl = catalog.resolve("catalog.txt").toUri().toURL();
        AutoExtensionUpdater updater = new AutoExtensionUpdater(new ExtensionManager(catalogUrl, APPLICATION));

        updater.install();
        assertEquals(Bundle.ACTIVE, bundle("acme.viewer").getState());
        assertTrue(Files.exists(extensions.resolve("viewer-1.0.0.jar")));
        assertEquals(2, ExtensionFramework.getInstalledPlugins().size());

        List<ExtensionManager.UpdateInfo> updates = updater.check();
        assertEquals(1, updates.size());
        assertEquals("acme.modeler", updates.get(0).getExtension().getName());
        assertEquals("1.10.0", updates.get(0).getVersion().toString());
        assertEquals(new URL(catalogUrl, "notes/1.10.html"), updates.get(0).getReleaseNotesUrl().get());

        List<Extension> updated = new ArrayList<>();
        updater.update(List.of(updates.get(0).getExtension()), updated::add);
        assertEquals("1.10.0", bundle("acme.modeler").getVersion().toString());
        assertEquals("acme.modeler", updated.get(0).getName());
        assertTrue(Files.exists(extensions.resolve("backup/acme.modeler-1.2.0.jar")));
        assertTrue(updater.check().isEmpty());
    }

    @Test
    void anUnreachableCatalogIsShownAsAnError() throws Exception {
        URL catalog = new URL("file:/no/such/folder/catalog.txt");
        assertNull(new AutoExtensionUpdater(new ExtensionManager(catalog, APPLICATION)).check());

        String error = "Could not read the extension catalog " + catalog;
        ExtensionUpdateDialog shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof ExtensionUpdateDialog && window.isShowing()
                        && Arrays.stream(((ExtensionUpdateDialog) window).getContentPane().getComponents()).anyMatch(
                                c -> c instanceof JLabel && error.equals(((JLabel) c).getText()))) {
                    shown = (ExtensionUpdateDialog) window;
                }
            }
        }
        ExtensionUpdateDialog dialog = shown;
        assertNotNull(dialog, error);
        SwingUtilities.invokeAndWait(dialog::dispose);
    }
}
