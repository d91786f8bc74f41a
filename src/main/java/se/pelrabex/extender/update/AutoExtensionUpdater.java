/*
 * Installs, checks and updates extensions by comparing the bundles installed in the extension
 * framework with what the ExtensionManager reports, matching extensions by name. The class also
 * serves as the InstallCallback passed to the manager, so progress events from installExtension
 * and updateExtension are shown in one modal progress dialog. Every dialog change is queued with
 * SwingUtilities.invokeLater, so the dialog is created and changed on the event dispatch thread.
 * In headless mode the dialog is never created: errors go to the log and the other progress events
 * are ignored. After a successful install or update, done hides and disposes the dialog. After an
 * error the dialog stays open with a close button.
 */
package se.pelrabex.extender.update;

import consilium.language.Babel;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.osgi.framework.Bundle;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.gui.ExtensionUpdateDialog;
import se.pelrabex.extender.update.gui.InstallCallback;

public class AutoExtensionUpdater implements InstallCallback {
    
    /**
     * Loaded once per class; every user-facing text and log title is looked up here by key.
     */
    private static final ResourceBundle langBundle =
            Babel.getInstance().getLanguageBundle();
    
    private final ExtensionManager manager;
    
    // must get it from event dispatch thread
    private ExtensionUpdateDialog dialog;

    /**
     * Creates the dialog on first use and then returns the same instance, including after done has
     * disposed it, since a disposed Swing window can be shown again. It returns null when
     * headless, so every caller checks isHeadless first.
     */
    private ExtensionUpdateDialog getDialog() {
        if (dialog == null && !isHeadless()) {
            // Null owner and modal; hiding on close keeps the instance reusable.
            dialog = new ExtensionUpdateDialog(null, true);
            dialog.setTitle(langBundle.getString("Checking_for_updates"));
            dialog.setIndeterminate(false);
            dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            dialog.setLocationRelativeTo(null);
        }
        return dialog;
    }

    public AutoExtensionUpdater(ExtensionManager manager) {
        this.manager = manager;
    }
    
    /**
     * Installs every extension the manager lists as compatible whose name matches no installed
     * bundle, one at a time, and closes the dialog when all succeed. If there is an error, the
     * loop stops, extensions already installed stay installed, and done is skipped so the error
     * dialog remains visible.
     */
    public void install() {
        try {
            final List<Extension> knownExtensions = manager.getKnownCompatible();
            // get list of installed extensions
            List<Extension> notInstalled = new ArrayList<>();
            List<Map.Entry<Bundle, Extension>> installed = new ArrayList<>();
            for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
                installed.add(new AbstractMap.SimpleEntry<>(
                        b, manager.createExtensionFromBundle(b)));
            }
            for (Extension ext : knownExtensions) {
                boolean isInstalled = false;
                for (Map.Entry<Bundle, Extension> entry : installed) {
                    Extension alreadyInst = entry.getValue();
                    // Only names are compared, so an installed bundle of any version counts as
                    // installed.
                    if (ext.getName().equals(alreadyInst.getName())) {
                        isInstalled = true;
                        break;
                    }
                }
                if (!isInstalled) {
                    notInstalled.add(ext);
                }
            }
            for (Extension ext : notInstalled) {
                // The dialog is queued before the blocking install call, so later callback events
                // update a dialog that is already showing.
                startInstallOf(ext);
                manager.installExtension(ext, this);
            }
        } catch (ExtensionManagerException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
                    langBundle.getString("Trying_to_install_available_extensions"), ex);
            if (ex.isDisplayable()) {
                showError(ex.getDisplayableError(),
                        langBundle.getString("Could_not_install"), true);
                // Returning here skips done, so the dialog queued by showError is not hidden
                // straight away by a later done call.
                return;
            } else {
                showError(langBundle.getString("Unknown_error_in_automatic_update."),
                        langBundle.getString("Could_not_update"), true);
                return;
            }
        }
        // we are done
        done();
    }
    
    /**
     * Builds one UpdateInfo for each installed extension that the manager says has an update and
     * that has at least one updatable version, choosing the version that sorts first in reverse
     * natural order. It returns null, not an empty list, on any error, and it never calls done, so
     * it leaves no progress dialog behind.
     */
    public List<ExtensionManager.UpdateInfo> check() {
        try {
            List<Map.Entry<Bundle, Extension>> installed = new ArrayList<>();
            List<ExtensionManager.UpdateInfo> hasUpdates = new ArrayList<>();
            
            for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
                installed.add(new AbstractMap.SimpleEntry<>(b,
                        manager.createExtensionFromBundle(b)));
            }
            
            for (Map.Entry<Bundle, Extension> entry : installed) {
                final Extension ext = entry.getValue();
                final Optional<ExtensionManager.UpdateInfo> updateInfoOp = manager.getUpdateInfo(ext);
                if (updateInfoOp.isPresent()) {
                    final ExtensionManager.UpdateInfo updateInfo = updateInfoOp.get();
                    final List<Extension.Version> versions = manager.getUpdatable(ext);

                    // Sorts the manager's list in place in descending order, so index 0 is the
                    // greatest Version: for versions 1.2 and 1.4, 1.4 is offered, assuming Version
                    // compares in the usual way.
                    Collections.sort(versions, Collections.reverseOrder());
                    if (!versions.isEmpty()) {
                        // The release notes link is carried into the new entry only when the
                        // manager's info has one; in both cases the entry names the extension from
                        // updateInfo, not the bundle.
                        updateInfo.getReleaseNotesUrl().ifPresentOrElse(
                                releaseNotesUrl -> hasUpdates.add(
                                new ExtensionManager.UpdateInfo(updateInfo.getExtension(),
                                        versions.get(0), releaseNotesUrl)),
                                () -> hasUpdates.add(
                                new ExtensionManager.UpdateInfo(updateInfo.getExtension(),
                                        versions.get(0)))
                        );
                    }
                }
            }
            return hasUpdates;
        } catch (Throwable t) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
                    langBundle.getString("Trying_to_update_automatically"), t);
            if (t instanceof ExtensionManagerException) {
                ExtensionManagerException eme = (ExtensionManagerException) t;
                if (eme.isDisplayable()) {
                    showError(eme.getDisplayableError(),
                            langBundle.getString("Could_not_update"), false);
                    return null;
                }
            }

            showError(langBundle.getString("Unknown_error_in_automatic_update."),
                    langBundle.getString("Could_not_update"), false);
            return null;
        }
    }

    /**
     * Updates extensions.
     * @param toUpdate the extensions to update
     * @return extensions that was successfully updated. If it is a problem to
     * download an update for an extension, or its not in the list of toUpdate,
     * the extension won't be updated, and won't be part of the list returned.
     */
    public List<Bundle> update(List<Extension> toUpdate) {
        return update(toUpdate, null);
    }

    /**
     * Updates extensions.
     * @param toUpdate the extensions to update
     * @param ul called once extension wos updated successfully.
     * @return extensions that was successfully updated. If it is a problem to
     * download an update for an extension, or its not in the list of toUpdate,
     * the extension won't be updated, and won't be part of the list returned.
     */
    public List<Bundle> update(List<Extension> toUpdate, UpdateListener ul) {
        final List<Bundle> updatedSuccessfully = new ArrayList<>();
        try {
            List<Map.Entry<Bundle, Extension>> installed = new ArrayList<>();
            for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
                final Extension fromBundle = manager.createExtensionFromBundle(b);
                // Each bundle is compared with the requested names, and break stops after the
                // first match, so a name listed twice adds the bundle only once.
                for (Extension possibleMatch : toUpdate) {
                    final String name = fromBundle.getName();
                    final String compName = possibleMatch.getName();
                    if (name.equals(compName)) {
                        installed.add(new AbstractMap.SimpleEntry<>(b, fromBundle));
                        break;
                    }
                }
            }
            for (Map.Entry<Bundle, Extension> entry : installed) {
                final Bundle b = entry.getKey();
                final Extension fromBundle = entry.getValue();
                final boolean hasUpdate = manager.getUpdateInfo(fromBundle).isPresent();
                if (hasUpdate) {
                    // A null result means no compatible release, and the bundle is silently
                    // skipped and left out of the result.
                    final Extension ext = manager.findCompatible(b);
                    if (ext != null) {
                        startUpdateOf(fromBundle);
                        // Runs the update, with this object receiving its progress events. The
                        // listener and the result list are updated only after this returns without
                        // throwing.
                        manager.updateExtension(b, ext, this);
                        if (ul != null) {
                            ul.updateDone(fromBundle);
                        }
                        updatedSuccessfully.add(b);
                    }
                }
            }
        } catch (Throwable t) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
                    langBundle.getString("Trying_to_update_automatically"), t);
            if (t instanceof ExtensionManagerException) {
                ExtensionManagerException eme = (ExtensionManagerException) t;
                if (eme.isDisplayable()) {
                    showError(eme.getDisplayableError(),
                            langBundle.getString("Could_not_update"), true);
                    return updatedSuccessfully;
                }
            }

            showError(langBundle.getString("Unknown_error_in_automatic_update."),
                    langBundle.getString("Could_not_update"), true);
            return updatedSuccessfully;
        }
        // we are done
        done();
        return updatedSuccessfully;
    }

    /**
     * Hides and disposes the dialog, for example after an error left it open.
     */
    public void hideAll() {
        done();
    }

    /**
     * The same dialog carries progress and errors. The indeterminate bar and close button let the
     * user dismiss it, since no done call follows an error. When headless, the message is logged
     * at WARNING level instead.
     */
    private void showError(String error, String title, boolean showProgress) {
        if (isHeadless()) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
                    "In headless mode: " + error);
        } else {
            SwingUtilities.invokeLater(() -> {
                ExtensionUpdateDialog dialog = getDialog();

                dialog.setTitle(title);
                dialog.setProgressBarVisible(showProgress);
                dialog.setText(langBundle.getString("An_error_occured_while_updating:"));
                dialog.setSecondText(error);
                dialog.showCloseButton();
                dialog.setIndeterminate(true);
                dialog.setVisible(true);
            });
        }
    }
    
    /**
     * Does nothing when headless. Otherwise it queues the hide behind any dialog updates already
     * waiting, so it runs after them.
     */
    private void done() {
        if (!isHeadless()) {
            SwingUtilities.invokeLater(() -> {
                final ExtensionUpdateDialog dialog = getDialog();
                dialog.setVisible(false);
                dialog.dispose();
            });
        }
    }

    /**
     * Title and main text both use the Installing_%s template. The second line is cleared so that
     * text from an earlier error or step does not stay on screen.
     */
    private void startInstallOf(Extension ex) {
        if (!isHeadless()) {
            SwingUtilities.invokeLater(() -> {
                ExtensionUpdateDialog dialog = getDialog();
                dialog.setTitle(String.format(
                        langBundle.getString("Installing_%s"),
                        ex.getName()));
                dialog.setText(String.format(
                        langBundle.getString("Installing_%s"),
                        ex.getName()));
                dialog.setSecondText("");
                dialog.setIndeterminate(true);
                dialog.setVisible(true);
            });
        }
    }
    
    /**
     * The main text mentions the backup because updateExtension reports extensionBackuped before
     * it reports download and update progress.
     */
    private void startUpdateOf(Extension ex) {
        if (!isHeadless()) {
            SwingUtilities.invokeLater(() -> {
                ExtensionUpdateDialog dialog = getDialog();
                dialog.setTitle(String.format(
                        langBundle.getString("Updating_%s"),
                        ex.getName()));
                dialog.setText(String.format(
                        langBundle.getString("Backing_up_extension_%s"),
                        ex.getName()));
                dialog.setSecondText("");
                dialog.setIndeterminate(true);
                dialog.setVisible(true);
            });
        }
    }

    @Override
    public void extensionDownloading(Extension ex, long bytesRead,
            long totalBytes) {
        if (!isHeadless()) {
            SwingUtilities.invokeLater(() -> {
                ExtensionUpdateDialog dialog = getDialog();

                dialog.setText(String.format(
                        langBundle.getString("Downloading_extension_%s_%s"),
                        ex.getName(),
                        ""));
                dialog.setIndeterminate(false);
                // A total of -1 means the size is unknown and switches to an indeterminate bar.
                // Otherwise both values fill a determinate bar: 512 of 2048 bytes shows a quarter.
                if (totalBytes != -1) {
                    dialog.setProgressMax((int) totalBytes);
                    dialog.setValue((int) bytesRead);
                } else {
                    dialog.setIndeterminate(true);
                }
            });
        }
    }

    @Override
    public void extensionDownloaded(Extension ex, File bundleJarFile) {
        if (!isHeadless()) {
            SwingUtilities.invokeLater(() -> {
                ExtensionUpdateDialog dialog = getDialog();

                dialog.setText(String.format(
                        langBundle.getString("%s_%s_downloaded_to_%s"),
                        ex.getName(), "",
                        bundleJarFile.toString()));
                // Says that copying into the extensions directory comes next; the bar stays
                // indeterminate until a later event.
                dialog.setSecondText(langBundle.getString("Copying_to_extensions_directory..."));
                dialog.setIndeterminate(true);
                Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO,
                        ex.getName() + " downloaded to " + bundleJarFile.getAbsolutePath());
            });
        }
    }

    @Override
    public void extensionBackuped(Extension ex, File backupPath) {
        if (!isHeadless()) {
            SwingUtilities.invokeLater(() -> {
                ExtensionUpdateDialog dialog = getDialog();

                dialog.setText(String.format(
                        langBundle.getString("Extension_%s_is_backed_up."),
                        ex.getName()));
                // The backup path goes only on the second line. The full absolute path is also
                // logged, so it stays on record after the dialog closes.
                dialog.setSecondText(
                        String.format(
                                langBundle.getString("Location_for_backup_is_%s"),
                                backupPath.toString()));
                Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO,
                        ex.getName() + " backed up to " + backupPath.getAbsolutePath());
            });
        }
    }

    @Override
    public void extensionUpdated(Extension ex, File bundleJarFile) {
        if (!isHeadless()) {
            SwingUtilities.invokeLater(() -> {
                ExtensionUpdateDialog dialog = getDialog();

                dialog.setText(String.format(
                        langBundle.getString("Update_of_%s_done."),
                        ex.getName()));
                dialog.setSecondText("");
                // Leaves the dialog open; update or install closes it with done once every
                // extension has been handled.
                dialog.setIndeterminate(true);
                Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO,
                        ex.getName() + " updated and placed at " + bundleJarFile.getAbsolutePath());
            });
        }
    }
    
    @Override
    public void extensionInstalled(Extension ex, File bundleJarFile) {
        if (!isHeadless()) {
            SwingUtilities.invokeLater(() -> {
                ExtensionUpdateDialog dialog = getDialog();

                dialog.setText(String.format(
                        langBundle.getString("Installation_of_%s_done."),
                        ex.getName()));
                dialog.setSecondText("");
                dialog.setIndeterminate(true);
                Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO,
                        ex.getName() + " installed and placed at "
                        + bundleJarFile.getAbsolutePath());
            });
        }
    }
    
    @Override
    public void extensionUninstalled(Extension ex) {
        // Only logs an error, even in headless mode. The dialog is not touched, and nothing is
        // uninstalled here.
        SwingUtilities.invokeLater(() -> Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
                "Auto updater is trying to uninstall an extension."));
    }

    /**
     * Decided by the local graphics environment on each call, so every dialog path stays off when
     * there is no display.
     */
    private boolean isHeadless() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadlessInstance();
    }

    /**
     * Optional hook for update; updateDone receives the extension as read from the installed
     * bundle, after its update has finished without an error.
     */
    public interface UpdateListener {

        void updateDone(Extension ex);
    }
}
