package se.pelrabex.mt.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTStore;

class FileSharerTest {

    @TempDir
    static Path store;

    @TempDir
    Path saved;

    private static MTCompleteModel model;

    private static FileSharer sharer;

    @BeforeAll
    static void openStore() throws Exception {
        Files.writeString(store.resolve("models.properties"),
                "language=English\nm1.title=Order to delivery\nm1.bounds=10,10,300,200\n");
        System.setProperty("store.dir", store.toString());
        MTStore mtStore = ExtensionFramework.getStore();
        model = mtStore.getModels().get(0);
        sharer = new FileSharer(null, mtStore.getCurrentLanguage());
    }

    /**
     * Waits for the file chooser that sharing opens, saves to the file and
     * waits until it is written.
     */
    private static Path saveAs(Path file) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JDialog
                        && ((JDialog) window).getContentPane().getComponent(0) instanceof JFileChooser) {
                    JFileChooser chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
                    SwingUtilities.invokeAndWait(() -> {
                        chooser.setSelectedFile(file.toFile());
                        chooser.approveSelection();
                    });
                    SwingUtilities.invokeAndWait(() -> { });
                    assertTrue(Files.size(file) > 0);
                    return file;
                }
            }
            Thread.sleep(100);
        }
        return fail("no file chooser was shown");
    }

    private static String pdfText(Path pdf) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    void sharesAnImageOfTheModelsSize() throws Exception {
        sharer.shareImage(model);
        BufferedImage image = ImageIO.read(saveAs(saved.resolve("model.png")).toFile());
        assertEquals(310, image.getWidth());
        assertEquals(210, image.getHeight());
    }

    @Test
    void sharesAPDFReportOfTheModel() throws Exception {
        sharer.sharePDFReport(model);
        String text = pdfText(saveAs(saved.resolve("report.pdf")));
        assertTrue(text.contains("Order to delivery") && text.contains("2c8 Lite report"), text);
    }

    @Test
    void sharesAWordReportOfTheModel() throws Exception {
        sharer.shareWordReport(model);
        try (InputStream in = Files.newInputStream(saveAs(saved.resolve("report.docx")));
                XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(in))) {
            assertTrue(extractor.getText().contains("Order to delivery"), extractor.getText());
        }
    }

    @Test
    void aReportUsesTheStoresTemplateWhenThereIsOne() throws Exception {
        Path template = store.resolve("2conciliate_report_profile.publishx");
        Files.writeString(template, "name=Quarterly review\n");
        try {
            sharer.sharePDFReport(model);
            String text = pdfText(saveAs(saved.resolve("report.pdf")));
            assertTrue(text.contains("Quarterly review") && !text.contains("2c8 Lite report"), text);
        } finally {
            Files.delete(template);
        }
    }
}
