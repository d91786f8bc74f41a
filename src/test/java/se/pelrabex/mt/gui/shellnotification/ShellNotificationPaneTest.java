package se.pelrabex.mt.gui.shellnotification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ShellNotificationHTML;

class ShellNotificationPaneTest {

    private static ShellNotificationPane show(int count, Runnable closer) throws Exception {
        List<ShellNotification> notes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            notes.add(new ShellNotification(ShellNotification.Category.values()[i % 3], "Note " + i,
                    new ShellNotificationHTML("<p>Details of note " + i + "</p>"), LocalDateTime.now(), true));
        }
        CompletableFuture<ShellNotificationPane> initialized = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> new ShellNotificationPane(notes, initialized::complete, closer));
        return initialized.get(60, TimeUnit.SECONDS);
    }

    private static Object script(ShellNotificationPane pane, String script) throws Exception {
        WebEngine engine = ((WebView) ((JFXPanel) pane.getComponent(0)).getScene().getRoot()).getEngine();
        CompletableFuture<Object> result = new CompletableFuture<>();
        Platform.runLater(() -> result.complete(engine.executeScript(script)));
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void fitsItsNotesAndItsCloseButtonRunsTheCloser() throws Exception {
        CompletableFuture<Void> closed = new CompletableFuture<>();
        ShellNotificationPane pane = show(2, () -> closed.complete(null));
        int height = pane.getPreferredSize().height;
        assertTrue(height > 60 && height <= 400, "preferred height " + height);

        script(pane, "document.querySelector('.close').click()");
        closed.get(10, TimeUnit.SECONDS);
    }

    @Test
    void moreThanSevenNotesStartCollapsedAndOpenOnClick() throws Exception {
        ShellNotificationPane pane = show(8, null);
        String display = "getComputedStyle(document.querySelector('.note-detail')).display";
        assertEquals("none", script(pane, display));
        script(pane, "document.querySelector('.note-header').click()");
        assertEquals("block", script(pane, display));
    }
}
