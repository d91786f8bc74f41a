/*
 * Holds one notification: category, title, HTML message, time and whether it shows as unread, all
 * fixed at construction.
 */
package se.pelrabex.extensions.ui;

import java.time.LocalDateTime;

public class ShellNotification {

    /**
     * Shell creates notifications only with INFO.
     */
    public enum Category {
        INFO, WARNING, ERROR
    }

    private final Category category;
    private final String title;
    private final ShellNotificationHTML message;
    private final LocalDateTime date;
    /**
     * Shell passes true for each available update and false for the all-up-to-date note.
     */
    private final boolean showAsUnread;

    public ShellNotification(Category category, String title, ShellNotificationHTML message,
            LocalDateTime date, boolean showAsUnread) {
        this.category = category;
        this.title = title;
        this.message = message;
        this.date = date;
        this.showAsUnread = showAsUnread;
    }

    public Category getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public ShellNotificationHTML getMessage() {
        return message;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public boolean isShowAsUnread() {
        return showAsUnread;
    }
}
