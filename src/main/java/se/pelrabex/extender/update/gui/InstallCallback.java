package se.pelrabex.extender.update.gui;

import java.io.File;

import se.pelrabex.extender.update.Extension;

/**
 * Told how the installation or update of an extension goes.
 */
public interface InstallCallback {

    /**
     * @param totalBytes the size of the jar, or -1 when it is not known
     */
    void extensionDownloading(Extension ex, long bytesRead, long totalBytes);

    void extensionDownloaded(Extension ex, File bundleJarFile);

    void extensionBackuped(Extension ex, File backupPath);

    void extensionUpdated(Extension ex, File bundleJarFile);

    void extensionInstalled(Extension ex, File bundleJarFile);

    void extensionUninstalled(Extension ex);
}
