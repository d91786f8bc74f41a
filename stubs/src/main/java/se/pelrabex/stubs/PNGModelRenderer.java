package se.pelrabex.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Stand-in renderer of "image/png", onto Graphics2D (see AbstractStubRenderer).
 */
public class PNGModelRenderer extends AbstractStubRenderer<Graphics2D> {

    @Override
    public String getMimeType() {
        return "image/png";
    }

    @Override
    public void render(MTCompleteModel model, MTLanguage language, Graphics2D g) {
        Rectangle b = model.getBounds();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double scale = scale(model);
        g.scale(scale, scale);
        if (useShadow()) {
            g.setColor(Color.GRAY);
            g.fillRect(b.x + 4, b.y + 4, b.width, b.height);
        }
        g.setColor(Color.WHITE);
        g.fillRect(b.x, b.y, b.width, b.height);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(b.x, b.y, b.width - 1, b.height - 1);
        int textWidth = g.getFontMetrics().stringWidth(model.getTitle());
        g.drawString(model.getTitle(), (float) b.getCenterX() - textWidth / 2f, (float) b.getCenterY());
    }
}
