/*
 * Shows a list of notifications as HTML inside a JavaFX WebView that is embedded in this Swing
 * panel. The constructor sets up the Swing side at once. On the JavaFX thread it then fills the
 * classpath template with colours, flags and one block per notification, and loads the result.
 * While the page loads, the engine's window object receives a height holder, a logging bridge, the
 * close callback and a map of messages by key for the page script. Once the first document
 * arrives, the page background is made transparent and the height left in the page sizes the panel
 * on the Swing thread, after which onInitialized is called.
 */
package se.pelrabex.mt.gui.shellnotification;

import com.sun.webkit.WebPage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.lang.reflect.Field;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;

import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ShellNotificationHTML;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ShellNotificationPane extends JPanel {

    /**
     * Read once when the class loads; the \Z delimiter makes the Scanner return the whole resource
     * as one token.
     */
    private final static String NOTIFICATION_TEMPLATE = readNotificationTemplate();

    /**
     * Shared width in pixels for the WebView and the panel's preferred size; the template gets 92
     * less, which is 408px.
     */
    private final int prefWidth = 500;

    /**
     * Message of each notification keyed by its unique string and handed to the page as
     * window.links; Collectors.toMap throws IllegalStateException if two messages share a key, so
     * keys must be distinct.
     */
    private final Map<String, ShellNotificationHTML> map;

    private final Console console = new Console();

    /**
     * Null when no closer runnable is given; then no close buttons are rendered and the date
     * padding shrinks.
     */
    private final Closer closeBtnClicked;

    public ShellNotificationPane(List<ShellNotification> ns, Consumer<ShellNotificationPane> onInitialized, Runnable closer) {
        super();
        setOpaque(false);
        setLayout(new BorderLayout());
        closeBtnClicked = closer == null ? null : new Closer(closer);
         
        boolean autoCollapse = false;
        // More than seven notifications, e.g. eight, turn on collapsing in the page; seven or
        // fewer keep it off.
        if (ns.size() > 7) {
            autoCollapse = true;
        }
        final JFXPanel container = new JFXPanel() {

            /**
             * Decreases the number until number * scale no longer ends in .25 or .75.
             *
             */
            private int capScaleToInt(int number, double scale) {
                // Example at scale 1.25: width 301 gives 376.25, so it drops to 300, which gives
                // 375.0 and stops; at scale 1.0 or 2.0 the product never ends in a quarter and the
                // number is kept.
                double ws = number * scale;
                while (Double.toString(ws).endsWith(".25") || Double.toString(ws).endsWith(".75")) {
                    number--;
                    ws = number * scale;
                }
                return number;
            }

            @Override
            public void setBounds(int x, int y, int width, int height) {
                // Scale of the screen's default transform, so sizes are checked in device pixels
                // rather than logical ones.
                double scaleX = getGraphicsConfiguration().getDefaultTransform().getScaleX();
                double scaleY = getGraphicsConfiguration().getDefaultTransform().getScaleX();
                int w = capScaleToInt(width, scaleX);
                int h = capScaleToInt(height, scaleY);
                super.setBounds(x, y, w, h);
            }

        };
        container.setOpaque(false);
        add(container, BorderLayout.CENTER);
        // Copy that the lambda below can capture, since captured locals must be effectively final.
        final boolean finalAutoCollapse = autoCollapse;
        map = ns.stream().map(note -> note.getMessage()).collect(Collectors.toMap(msg -> msg.getUnique(), msg -> msg));
        // Keeps the JavaFX runtime running after its last window closes, so later panes can still
        // post work with runLater.
        Platform.setImplicitExit(false);
        // The WebView and its scene are created and loaded on the JavaFX thread, and this
        // constructor returns before any of it has run.
        Platform.runLater(() -> {
            String content = buildSite(ns, finalAutoCollapse);
            WebView wv = new WebView();
            wv.setPrefWidth(prefWidth);
            wv.setPrefHeight(100);
            Scene scene = new Scene(wv);
            // A transparent scene fill, together with the non-opaque panels, lets the Swing
            // background show around the page.
            scene.setFill(Color.TRANSPARENT);
            container.setScene(scene);
            ChangeListener<Document> cl = new ChangeListener<Document>() {

                @Override
                public void changed(ObservableValue<? extends Document> observable, Document oldValue, Document newValue) {
                    JSObject global = (JSObject) wv.getEngine().executeScript("window");
                    // Removing itself means the work below runs only for the first document
                    // loaded.
                    wv.getEngine().documentProperty().removeListener(this);
                    try {
                        // The engine's private page field is reached by reflection to set a fully
                        // transparent background; any failure here is ignored and the page keeps
                        // its default background.
                        Field f = wv.getEngine().getClass().getDeclaredField("page");
                        f.setAccessible(true);
                        WebPage p = (WebPage) f.get(wv.getEngine());
                        p.setBackgroundColor(new java.awt.Color(0, 0, 0, 0).getRGB());
                    } catch (Exception e) {
                    }
                    // Whatever window.fullHeight holds at this point; the load listener sets it to
                    // 0 as a starting value.
                    Integer height = (Integer) global.getMember("fullHeight");
                    SwingUtilities.invokeLater(() -> {
                        // One pixel is added and the height is capped at 400, e.g. 250 gives 251
                        // and 600 gives 400; the callback runs only after this size is set.
                        container.setPreferredSize(new Dimension(prefWidth, Math.min(height + 1, 400)));
                        onInitialized.accept(ShellNotificationPane.this);
                    });
                }
            };
            // Runs on every state change of the load worker, so the window members are set again
            // each time the state moves.
            wv.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
                JSObject global = (JSObject) wv.getEngine().executeScript("window");
                global.setMember("fullHeight", 0);
                global.setMember("console", console);
                // Null when there is no closer.
                global.setMember("closeButtonClicked", closeBtnClicked);
                global.setMember("links", map);
            });
            wv.getEngine().documentProperty().addListener(cl);
            wv.getEngine().loadContent(content);
        });


    }

    private static String readNotificationTemplate() {
        return new Scanner(ShellNotificationPane.class.getResourceAsStream("/notification_template/index.html"),
                "UTF-8").useDelimiter("\\Z").next();
    }

    private String buildSite(List<ShellNotification> ns, boolean autoCollapse) {
        java.awt.Color green = UIColorScheme.PELRABEX_GREEN_LIGHT;
        java.awt.Color orange = UIColorScheme.PELRABEX_ORANGE_LIGHT;
        java.awt.Color red = UIColorScheme.PELRABEX_RED;
        java.awt.Color gray = UIColorScheme.PELRABEX_GRAY_LIGHT;
        final String infoColor = "rgb(" + green.getRed() + ", " + green.getGreen() + ", " + green.getBlue() + ")";
        final String warnColor = "rgb(" + orange.getRed() + ", " + orange.getGreen() + ", " + orange.getBlue() + ")";
        final String errorColor = "rgb(" + red.getRed() + ", " + red.getGreen() + ", " + red.getBlue() + ")";
        final String iconColor = "rgb(" + gray.getRed() + ", " + gray.getGreen() + ", " + gray.getBlue() + ")";
        String result = NOTIFICATION_TEMPLATE;

        // replaceAll reads its first argument as a regex; the placeholders and values here hold no
        // characters that regex matching or replacement would treat specially.
        result = result.replaceAll("£preferredWidth£", prefWidth - 92 + "px");
        result = result.replaceAll("£iconColor£", iconColor);
        result = result.replaceAll("£infoColor£", infoColor);
        result = result.replaceAll("£warnColor£", warnColor);
        result = result.replaceAll("£errorColor£", errorColor);
        result = result.replaceAll("£autoCollapse£", autoCollapse ? "true" : "false");
        // The wider padding leaves room for the close button in the same header.
        result = result.replaceAll("£date-padding£", closeBtnClicked != null ? "40px" : "10px");

        StringBuilder body = new StringBuilder();

        for (ShellNotification note : ns) {
            // The lowercased category name becomes a CSS class suffix after "note-".
            final String category = note.getCategory().toString().toLowerCase();
            final String title = note.getTitle();
            final ShellNotificationHTML msg = note.getMessage();
            // Two-digit day, short month name, year and 24-hour time, formatted with the default
            // locale.
            final String date = note.getDate().format(DateTimeFormatter.ofPattern("dd MMM uuuu HH:mm"));
            body.append("<div class='note note-")
                    .append(category)
                    .append("'>\n")
                    .append("<div class='note-icon'></div>\n")
                    .append("<div class='note-header'>")
                    .append("<div class='note-title'>")
                    .append(escapeHtml(title))
                    .append("</div>\n");
            // Only notes flagged unread show their date.
            if (note.isShowAsUnread()) {
                body.append("<div class='note-date'>")
                        .append(date)
                        .append("</div>\n");
            }

            if (closeBtnClicked != null) {
                // Each note gets its own span, and all of them share the same id.
                body.append("<span id='close-button' class='close'></span>\n");
            }

            body.append("</div>")
                    .append("<div class='note-detail'>\n")
                    .append(msg)
                    .append("</div>\n")
                    .append("</div>\n");
        }

        // Plain replace is used here because the notes' HTML may hold $ or \ characters that
        // replaceAll would read as group references.
        result = result.replace("£content£", body.toString());

        return result;
    }

    /**
     * Escapes the five HTML-special characters, e.g. Tom's <b> becomes Tom&#39;s &lt;b&gt;; null
     * stays null, which the StringBuilder then appends as the text "null".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Wraps the closer in a public class with a run method, so the page script can call it through
     * window.closeButtonClicked.
     */
    public static class Closer {

        private final Runnable r;

        public Closer(Runnable r) {
            this.r = r;
        }

        public void run() {
            r.run();
        }
    }

    //This is used for convenience from Javascript
    public class Console {

        /**
         * Logs at INFO under a name built from the class's toString; a null msg throws
         * NullPointerException.
         */
        public void log(Object msg) {
            Logger.getLogger(getClass().toString()).log(Level.INFO, msg.toString());
        }

        /**
         * Throwables are logged with their stack trace and an empty message, and anything else
         * through toString.
         */
        public void info(Object err) {
            if (err instanceof Throwable) {
                Logger.getLogger(getClass().toString()).log(Level.INFO, "", (Throwable) err);
            } else {
                Logger.getLogger(getClass().toString()).log(Level.INFO, err.toString());
            }
        }

        /**
         * WARNING level, with the same split as info.
         */
        public void warn(Object err) {
            if (err instanceof Throwable) {
                Logger.getLogger(getClass().toString()).log(Level.WARNING, "", (Throwable) err);
            } else {
                Logger.getLogger(getClass().toString()).log(Level.WARNING, err.toString());
            }
        }

        /**
         * SEVERE level, with the same split as info.
         */
        public void error(Object err) {
            if (err instanceof Throwable) {
                Logger.getLogger(getClass().toString()).log(Level.SEVERE, "", (Throwable) err);
            } else {
                Logger.getLogger(getClass().toString()).log(Level.SEVERE, err.toString());
            }
        }
    }

}
