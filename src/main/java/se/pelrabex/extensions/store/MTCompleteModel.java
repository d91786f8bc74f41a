/*
 * Holds a model's id, title and bounds. toString gives the title, which is what a JList such as
 * the one in Shell displays.
 */
package se.pelrabex.extensions.store;

import java.awt.Rectangle;

public class MTCompleteModel {

    private final String id;
    private final String title;
    private final Rectangle bounds;

    public MTCompleteModel(String id, String title, Rectangle bounds) {
        this.id = id;
        this.title = title;
        this.bounds = bounds;
    }

    public String getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    @Override
    public String toString() {
        return title;
    }
}
