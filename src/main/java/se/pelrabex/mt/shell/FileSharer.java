/*
 * Turns a model into a PNG image, or into a PDF or Word report, in a fresh temp folder and hands
 * the file on to be shared. Images come from the first registered exporter that writes PNG.
 * Reports come from each registered publish service of the report profile type, which publishes
 * through a local upload profile that copies the single output file to the temp path. On Windows,
 * sharing first looks up the mail client's path in the registry and launches it with the files
 * attached. When that lookup fails, or on other systems, a save dialog lets the user copy the
 * first file elsewhere, and temp files are scheduled for deletion when the JVM exits.
 */
package se.pelrabex.mt.shell;

import consilium.Application;
import consilium.language.Babel;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UISwingUtils;

public class FileSharer {

    /**
     * Bundle of the language that is current when this sharer is created, used for dialog texts
     * and for the mail subject and body.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final Frame parent;
    /**
     * Language the reports are published in, passed to the service as the "language" property.
     */
    private final MTLanguage currentLanguage;

    public FileSharer(Frame parent, MTLanguage currentLanguage) {
        this.parent = parent;
        this.currentLanguage = currentLanguage;
    }

    public void shareImage(MTCompleteModel model) throws IOException {
        // Null when no PNG exporter is registered, in which case nothing is shared.
        Path path = createImage(model);
        if (path != null) {
            share(path);
        }
    }

    public void shareWordReport(MTCompleteModel model) throws IOException {
        // A null target means the report is shared instead of saved to a given path.
        shareReport(model, "application/docx", null);
    }

    public void sharePDFReport(MTCompleteModel model) throws IOException {
        shareReport(model, "application/pdf", null);
    }

    private void shareReport(MTCompleteModel model, String contentType, Path target) {
        // The stored default template is looked up once and reused for every matching service.
        MTPublishTemplate reportTemplate = ExtensionFramework.getStore().getServer()
                .getDefaultPublishTemplate("2conciliate_report_profile");
        // Each matching service publishes and shares its own report, so two matching services give
        // two reports and two share attempts; with none, nothing happens.
        ExtensionFramework.getServices(PublishService.class).stream()
                .filter(service -> "2conciliate_report_profile".equals(service.getProfileType()))
                .forEach(service -> shareReport(model, currentLanguage, service, reportTemplate, contentType, target));
    }

    private void shareReport(MTCompleteModel model, MTLanguage language, PublishService service, MTPublishTemplate reportTemplate, String contentType, Path target) {
        try {


            InputStream profileStream;
            // Stored template bytes win; otherwise a bundled profile named after the ISO name of
            // the UI language is loaded, e.g. "en" gives /default-profile_en.publishx.
            if (reportTemplate != null) {
                profileStream = new ByteArrayInputStream(reportTemplate.getPublishTemplateData());
            } else {
                profileStream = getClass().getResourceAsStream(String.format("/default-profile_%s.publishx", Babel.getInstance().getCurrentLanguage().getISOName()));
            }
            // The stream is written to a temp file because the service imports profiles from a
            // File.
            Path profileZip = Files.createTempFile("report", ".publishx");
            Files.copy(profileStream, profileZip, StandardCopyOption.REPLACE_EXISTING);
            PublishProfile profile = service.importProfile(profileZip.toFile());
            // Any content type other than PDF yields a .docx name.
            String suffix = "application/pdf".equals(contentType) ? ".pdf" : ".docx";
            Path path = createTempFile(model.getTitle(), suffix);
            Map<String, Object> props = new HashMap<>();
            // The report covers just this model, given as a one-element list of its ID.
            props.put("content", Arrays.asList(model.getID()));
            props.put("content-type", contentType);
            props.put("language", language);

            // The service hands its output to ReportUploadProfile, which copies it into path
            // before it is shared or saved below.
            service.publish(profile, new ReportUploadProfile(path), new ReportProgressCallback(), props, false, new HashMap<>());

            if (target == null) {
                share(path);
            } else {
                save(path, target);
            }
        } catch (IOException | PublishException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    private Path createImage(MTCompleteModel model) throws IOException {
        // The loop returns on the first exporter with a PNG mime type, so later ones are never
        // tried.
        for (ModelImageExporter exporter : ExtensionFramework.getServices(ModelImageExporter.class)) {
            //use the first png exporter found
            if ("image/png".equals(exporter.getMimeType())) {
                Path path = createTempFile(model.getTitle(), ".png");
                Rectangle bounds = model.getBounds();
                Properties props = new Properties();
                // Width and height run from the origin to the far edge of the bounds, e.g. x 20
                // and width 300 give 320px, so content offset from the origin is kept in the
                // image.
                props.setProperty("width", new Length(bounds.getX() + bounds.getWidth(), Unit.PX).toCanonicalString());
                props.setProperty("height", new Length(bounds.getY() + bounds.getHeight(), Unit.PX).toCanonicalString());
                props.setProperty("use.shadows", "false");
                // Scratch folder given to the exporter for fill images, deleted once the image is
                // written.
                Path fillImgDir = Files.createTempDirectory("ModelImageExporter");
                props.setProperty("fillImgDirectory", fillImgDir.toString());
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path.toFile()))) {
                    exporter.write(model, ExtensionFramework.getStore().getCurrentLanguage(), out, props);
                }
                FileUtil.deltree(fillImgDir.toFile());
                return path;
            }
        }
        return null;
    }

    private Path createTempFile(String title, String suffix) throws IOException {
        // A new folder per call lets the file keep the model's title as its name without clashing
        // with files from earlier shares.
        Path dir = Files.createTempDirectory("lite-share");
        return dir.resolve(StringUtil.stripFileNameOfInvalidCharacters(title) + suffix);
    }

    /**
     * Copies the temp file to the target and logs any IOException; the temp file is marked for
     * deletion on exit either way.
     */
    private void save(Path path, Path target) {
        try {
            FileUtil.copy(path.toFile(), target.toFile());
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } finally {
            path.toFile().deleteOnExit();
        }
    }

    /**
     * Needs at least one attachment; only the first one is offered in the save dialog.
     */
    private void share(Path... attachments) {
        // On Windows, a mail client found in the registry takes over and the fallback below is
        // skipped.
        if (Application.WINDOWS) {
            Path outlook = findOutlookExecutable();
            if (outlook != null) {
                shareToOutlook(outlook, attachments);
                return;
            }
        }
        // The dialogs run on the Swing event thread, so this method returns before the user
        // answers.
        SwingUtilities.invokeLater(() -> {
            if (Application.WINDOWS) {
                // Only a NO answer drops the files; YES or closing the dialog goes on to the save
                // dialog.
                int option = JOptionPane.showConfirmDialog(parent,
                        langBundle.getString("FileSharer.couldNotOpenMailClient"), "", JOptionPane.YES_NO_OPTION);
                if (option == JOptionPane.NO_OPTION) {
                    //clean up the attachments
                    for (Path path : attachments) {
                        path.toFile().deleteOnExit();
                    }
                    return;
                }
            }
            // Extension with its dot from the first file's name, e.g. Plan.pdf gives .pdf, used as
            // the chooser's filter.
            String suffix = attachments[0].toFile().getName();
            suffix = suffix.substring(suffix.lastIndexOf("."));
            File file = UISwingUtils.selectFile(parent, JFileChooser.SAVE_DIALOG, null, "", langBundle.getString("Save"),
                    "2c8 Lite Shared Files", new String[]{suffix});
            if (file != null) {
                save(attachments[0], file.toPath());
            }
        });
    }

    /**
     * Builds a command line from the executable, one /a switch with a quoted absolute path per
     * attachment, and a /m switch whose argument carries the subject and body as a query string.
     */
    private void shareToOutlook(Path outlook, Path... attachments) {
        Logger.getLogger(getClass().getName()).log(Level.INFO, "Sharing to outlook: {0}", attachments[0].toAbsolutePath().toString());
        String subject = langBundle.getString("FileSharer.shareSubject");
        String body = langBundle.getString("FileSharer.shareBody");
        // The body text's format placeholder is filled with the web address, and literal \n
        // sequences from the bundle become real line breaks.
        body = String.format(body, "http://www.vendor.example/");
        body = body.replace("\\n", "\n");
        List<String> cmd = new ArrayList<>();
        cmd.add(outlook.toAbsolutePath().toString());
        for (Path attachment : attachments) {
            cmd.add("/a");
            cmd.add("\"" + attachment.toAbsolutePath().toString() + "\"");
        }
        cmd.add("/m");
        cmd.add("?subject=" + subject + "&body=" + body);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        try {
            // The process is started and not waited for; the attachments are marked for deletion
            // on exit whether or not it starts.
            pb.start();
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to start outlook", ex);
        } finally {
            for (Path path : attachments) {
                path.toFile().deleteOnExit();
            }
        }
    }

    /**
     * Runs the registry lookup on its own; the result is discarded, and only a failure shows, in
     * the log.
     */
    public static void main(String[] args) {
        findOutlookExecutable();
    }

    /**
     * Reads the default value of the App Paths registry key through reg query: the first two
     * output lines are skipped, the rest are joined, the first 27 characters are dropped and the
     * remainder is trimmed. Any exception, including a missing key, output too short for the cut
     * or a value not ending in the expected executable name, is logged and gives null.
     */
    private static Path findOutlookExecutable() {
        try {
            ProcessBuilder builder = new ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\OUTLOOK.EXE", "/ve");
            Process proc = builder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                // Joining with no separator turns the remaining lines into one string.
                String content = reader.lines().skip(2).collect(Collectors.joining(""));
                String path = content.substring(27).trim();
                if (!path.endsWith("OUTLOOK.EXE")) {
                    throw new Exception(content);
                }
                return Paths.get(path);
            }
        } catch (Exception ex) {
            Logger.getLogger(FileSharer.class.getName()).log(Level.SEVERE,
                    "Failed to get outlook path from registry: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Takes the directory the service publishes into and copies its single file to the temp path
     * given at construction.
     */
    private class ReportUploadProfile implements UploadProfile {

        private final Path path;

        public ReportUploadProfile(Path path) {
            this.path = path;
        }

        @Override
        public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress) throws UploadException, IOException {
            if (source.isDirectory()) {
                File[] files = source.listFiles();
                // Copies only when the directory holds exactly one regular file; an empty folder,
                // several files or a lone subfolder leave path untouched.
                if (files != null && files.length == 1 && files[0].isFile()) {
                    FileUtil.copy(files[0], path.toFile());
                }
            }
        }

        @Override
        public long getID() {
            return 7L;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public boolean isWebbable() {
            return false;
        }

        @Override
        public boolean isBrowsable() {
            return false;
        }

        @Override
        public void save() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void remove() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        public URL getURL() {
            return null;
        }

        @Override
        public URL getBrowsableURL() throws MalformedURLException {
            return null;
        }

        @Override
        public Class<? extends UploadService> getUploadService() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

    /**
     * Ignores progress reports, never asks to abort and reports that it has no GUI; exceptions
     * from publishing are logged at SEVERE.
     */
    private class ReportProgressCallback implements ProgressCallback {

        @Override
        public void startProgress(int steps) {

        }

        @Override
        public void startStep(int step, String description, boolean indeterminate) {

        }

        @Override
        public void stepProgress(int percent) {

        }

        @Override
        public void stepDescription(String description) {

        }

        @Override
        public void finished() {

        }

        @Override
        public boolean isUserAborting() {
            return false;
        }

        @Override
        public void aborted() {

        }

        @Override
        public void exception(Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

        @Override
        public void log(String msg) {
        }

        @Override
        public void logWarning(String msg) {
        }

        @Override
        public boolean isGUI() {
            return false;
        }
    }

}
