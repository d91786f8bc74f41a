/*
 * Carries a message's HTML, returned by toString, plus a random UUID string per instance, so
 * messages with equal HTML still differ by getUnique.
 */
package se.pelrabex.extensions.ui;

import java.util.UUID;

/**
 * The message of a notification, as HTML.
 */
public class ShellNotificationHTML {

    private final String unique = UUID.randomUUID().toString();
    private final String html;

    public ShellNotificationHTML(String html) {
        this.html = html;
    }

    public String getUnique() {
        return unique;
    }

    @Override
    public String toString() {
        return html;
    }
}
