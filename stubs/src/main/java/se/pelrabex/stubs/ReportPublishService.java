package se.pelrabex.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * Stand-in for the report publisher of another product (profile type
 * "2conciliate_report_profile"): a profile is a properties file naming the
 * report; publish writes a PDF or a Word file, by the property content-type,
 * with that name, the language's name and the titles of the models whose IDs
 * are in the property content, into a new folder that it hands to the upload
 * profile.
 */
public class ReportPublishService implements PublishService {

    @Override
    public String getProfileType() {
        return "2conciliate_report_profile";
    }

    @Override
    public PublishProfile importProfile(File file) throws IOException, PublishException {
        Properties profile = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            profile.load(reader);
        }
        if (profile.getProperty("name") == null) {
            throw new PublishException("Not a report profile: " + file);
        }
        return new PublishProfile(profile.getProperty("name"));
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile uploadProfile, ProgressCallback progress,
            Map<String, Object> properties, boolean preview, Map<String, Object> uploadProperties)
            throws IOException, PublishException {
        List<String> lines = new ArrayList<>();
        lines.add(profile.getName());
        lines.add(((MTLanguage) properties.get("language")).getName());
        List<?> content = (List<?>) properties.get("content");
        for (MTCompleteModel model : ExtensionFramework.getStore().getModels()) {
            if (content.contains(model.getID())) {
                lines.add(model.getTitle());
            }
        }
        Path folder = Files.createTempDirectory("report");
        boolean pdf = "application/pdf".equals(properties.get("content-type"));
        try (OutputStream out = Files.newOutputStream(folder.resolve(pdf ? "report.pdf" : "report.docx"))) {
            if (pdf) {
                writePDF(lines, out);
            } else {
                writeWord(lines, out);
            }
        }
        try {
            uploadProfile.upload(folder.toFile(), null, progress);
        } catch (UploadException ex) {
            throw new PublishException(ex.getMessage());
        }
    }

    private static void writePDF(List<String> lines, OutputStream out) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                stream.beginText();
                stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                stream.setLeading(20);
                stream.newLineAtOffset(60, 720);
                for (String line : lines) {
                    stream.showText(line);
                    stream.newLine();
                }
                stream.endText();
            }
            document.save(out);
        }
    }

    private static void writeWord(List<String> lines, OutputStream out) throws IOException {
        try (XWPFDocument document = new XWPFDocument()) {
            for (String line : lines) {
                document.createParagraph().createRun().setText(line);
            }
            document.write(out);
        }
    }
}
