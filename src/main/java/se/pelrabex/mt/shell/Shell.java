/*
 * main installs the extensions, builds an ExtensionManager from the catalog URL and the
 * application version, looks up the store and creates the window on the event thread. Every menu
 * item runs its task on a new thread with the model selected at click time. Export asks for a file
 * on the event thread, sizes the image from the model's bounds and writes it through the chosen
 * exporter. Results of an update check appear as notifications in a pane in the south region of
 * the frame.
 */
package se.pelrabex.mt.shell;

import consilium.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.AutoExtensionUpdater;
import se.pelrabex.extender.update.Extension;
import se.pelrabex.extender.update.ExtensionManager;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ShellNotificationHTML;
import se.pelrabex.mt.gui.shellnotification.ShellNotificationPane;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UISwingUtils;

/**
 * The start of 2c8 Lite: a window listing the models of the store, with menus
 * to share and export them and to install and update extensions. Settings are
 * system properties: extensions.dir, extensions.catalog (a URL) and store.dir.
 */
public class Shell {

    /**
     * The version of the application, that extensions must be compatible with.
     */
    private static final Extension.Version VERSION = new Extension.Version("1.0.0");

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final JFrame frame = new JFrame("2c8 Lite");
    private final JList<MTCompleteModel> models;
    private final FileSharer sharer;
    private final AutoExtensionUpdater updater;

    public static void main(String[] args) throws Exception {
        // The extensions directory is "extensions" under the working directory unless
        // extensions.dir is set.
        ExtensionFramework.start(new File(System.getProperty("extensions.dir", "extensions")));
        ExtensionManager manager = new ExtensionManager(
                new URL(System.getProperty("extensions.catalog", "file:catalog.txt")), VERSION);
        // The constructor calls store methods without a null check, so an MTStore service must be
        // listed.
        MTStore store = ExtensionFramework.getStore();
        SwingUtilities.invokeLater(() -> new Shell(store, manager));
    }

    private Shell(MTStore store, ExtensionManager manager) {
        sharer = new FileSharer(frame, store.getCurrentLanguage());
        updater = new AutoExtensionUpdater(manager);
        // The list is a snapshot of the store's models taken once, at construction.
        models = new JList<>(store.getModels().toArray(new MTCompleteModel[0]));
        // With an empty list the index is out of range and nothing is selected, so tasks then
        // receive a null model.
        models.setSelectedIndex(0);

        JMenu share = new JMenu(langBundle.getString("Share"));
        share.add(item(langBundle.getString("Image"), sharer::shareImage));
        share.add(item(langBundle.getString("Word_report"), sharer::shareWordReport));
        share.add(item(langBundle.getString("PDF_report"), sharer::sharePDFReport));
        JMenu export = new JMenu(langBundle.getString("Export"));
        // Only exporters whose isVisibleInUI returns true get an item, labelled with their filter
        // description.
        for (ModelImageExporter exporter : ExtensionFramework.getServices(ModelImageExporter.class)) {
            if (exporter.isVisibleInUI()) {
                export.add(item(exporter.getFilter().getDescription(), model -> export(exporter, model)));
            }
        }
        JMenu extensions = new JMenu(langBundle.getString("Extensions"));
        // The Extensions items ignore the model they are given.
        extensions.add(item(langBundle.getString("Install_available"), model -> updater.install()));
        extensions.add(item(langBundle.getString("Check_for_updates"), model -> showUpdates(updater.check())));
        extensions.add(item(langBundle.getString("Update"), model -> {
            // A null result from check is skipped, here and in showUpdates.
            List<ExtensionManager.UpdateInfo> found = updater.check();
            if (found != null) {
                updater.update(found.stream().map(ExtensionManager.UpdateInfo::getExtension)
                        .collect(Collectors.toList()));
            }
        }));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(share);
        menuBar.add(export);
        menuBar.add(extensions);

        frame.setJMenuBar(menuBar);
        frame.add(new JScrollPane(models), BorderLayout.CENTER);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setSize(560, 420);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * @return a menu item that runs the task on the selected model, off the event thread
     */
    private JMenuItem item(String label, Task task) {
        JMenuItem item = new JMenuItem(label);
        item.addActionListener(e -> {
            // The selection is read on the event thread at click time, so changing it while the
            // task runs has no effect on that task.
            MTCompleteModel model = models.getSelectedValue();
            // One new thread per click; any exception is only logged, with the item's label as the
            // message.
            new Thread(() -> {
                try {
                    task.run(model);
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, label, ex);
                }
            }).start();
        });
        return item;
    }

    private void export(ModelImageExporter exporter, MTCompleteModel model) throws Exception {
        // Filter extensions such as "png" become ".png", the form selectFile expects and appends
        // to a name that has none.
        String[] suffixes = Arrays.stream(exporter.getFilter().getExtensions())
                .map(suffix -> "." + suffix).toArray(String[]::new);
        // A one-element array lets the lambda hand the chosen file back to this worker thread.
        File[] file = new File[1];
        // invokeAndWait shows the dialog on the event thread and blocks this worker until it
        // closes; the suggested name is the title with characters invalid in file names removed.
        SwingUtilities.invokeAndWait(() -> file[0] = UISwingUtils.selectFile(frame, JFileChooser.SAVE_DIALOG,
                null, StringUtil.stripFileNameOfInvalidCharacters(model.getTitle()),
                langBundle.getString("Save"), exporter.getFilter().getDescription(), suffixes));
        // null means the user cancelled, so nothing is written.
        if (file[0] == null) {
            return;
        }
        Rectangle bounds = model.getBounds();
        Map<String, Object> props = new HashMap<>();
        // The image spans from the origin to the model's far edge: x=20 with width 600 gives
        // "620px"; a fractional edge is rounded up by PNGImageExporter.
        props.put("width", new Length(bounds.getX() + bounds.getWidth(), Unit.PX).toCanonicalString());
        props.put("height", new Length(bounds.getY() + bounds.getHeight(), Unit.PX).toCanonicalString());
        // A fresh temporary directory is passed as fillImgDirectory for the exporter's use and
        // deleted after writing.
        Path fillImgDir = Files.createTempDirectory("ModelImageExporter");
        props.put("fillImgDirectory", fillImgDir.toString());
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file[0]))) {
            exporter.write(model, ExtensionFramework.getStore().getCurrentLanguage(), out, props);
        }
        FileUtil.deltree(fillImgDir.toFile());
    }

    /**
     * Shows each update as a notification, at the bottom of the window, until
     * its close button is clicked.
     */
    private void showUpdates(List<ExtensionManager.UpdateInfo> updates) {
        if (updates == null) {
            return;
        }
        List<ShellNotification> notes = new ArrayList<>();
        for (ExtensionManager.UpdateInfo update : updates) {
            // An update without a release notes URL gets an empty message.
            String releaseNotes = update.getReleaseNotesUrl()
                    .map(url -> String.format(langBundle.getString("Release_notes_%s"), url)).orElse("");
            notes.add(new ShellNotification(ShellNotification.Category.INFO,
                    String.format(langBundle.getString("%s_%s_is_available"),
                            update.getExtension().getName(), update.getVersion()),
                    new ShellNotificationHTML(releaseNotes), LocalDateTime.now(), true));
        }
        // With no updates, a single note not marked unread says all extensions are current.
        if (notes.isEmpty()) {
            notes.add(new ShellNotification(ShellNotification.Category.INFO,
                    langBundle.getString("All_extensions_are_up_to_date"),
                    new ShellNotificationHTML(""), LocalDateTime.now(), false));
        }
        // The pane is built on the event thread because update checks run on a worker thread.
        SwingUtilities.invokeLater(() -> {
            // The array lets the close callback refer to the pane that is still being constructed.
            Component[] shown = new Component[1];
            shown[0] = new ShellNotificationPane(notes, pane -> {
                // Whatever component sits in the south region is removed before the new pane is
                // added.
                Component old = ((BorderLayout) frame.getContentPane().getLayout())
                        .getLayoutComponent(BorderLayout.SOUTH);
                if (old != null) {
                    frame.remove(old);
                }
                frame.add(pane, BorderLayout.SOUTH);
                frame.validate();
            }, () -> SwingUtilities.invokeLater(() -> {
                frame.remove(shown[0]);
                frame.validate();
                frame.repaint();
            }));
        });
    }

    /**
     * Like Runnable, but it takes the selected model and may throw checked exceptions, which item
     * logs.
     */
    private interface Task {

        void run(MTCompleteModel model) throws Exception;
    }
}
