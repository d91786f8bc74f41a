/*
 * Reads width and height as lengths from the properties and makes an ARGB image of that size,
 * rounded up. The image/png renderer, given width, height and an optional shadow flag as
 * attributes, draws onto the image's Graphics2D. The image is then encoded to the stream as PNG.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.measurement.Length;

/**
 * Exports model to PNG image
 *
 */
public class PNGImageExporter extends AbstractImageExporter<Graphics2D> {

    private static final FileNameExtensionFilter PNG_FILTER
            = new FileNameExtensionFilter("PNG Image (*.png)", "png");

    @Override
    public FileNameExtensionFilter getFilter() {
        return PNG_FILTER;
    }

    @Override
    public boolean isVisibleInUI() {
        return true;
    }

    @Override
    public String getMimeType() {
        return "image/png";
    }

    @Override
    protected ModelRenderer<Graphics2D> createRenderer(Map<String, Object> properties) {
        Objects.requireNonNull(properties, "Can not create renderer without properties");
        ModelRenderer<Graphics2D> renderer = createRenderer("image/png", Graphics2D.class);
        // A missing key would become the text "null", but write checks both keys before rendering.
        renderer.setAttribute("width", Objects.toString(properties.get("width")));
        renderer.setAttribute("height", Objects.toString(properties.get("height")));
        // A use.shadows key takes precedence over useShadow; with neither present the attribute is
        // left unset and the renderer keeps whatever it has.
        Object useShadow = properties.getOrDefault("use.shadows", properties.get("useShadow"));
        if (useShadow != null) {
            renderer.setAttribute("useShadow", Boolean.parseBoolean(useShadow.toString()));
        }
        return renderer;
    }

    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream output,
            Map<String, Object> properties) throws IOException {
        Objects.requireNonNull(properties, "properties must be specified");

        if (!properties.containsKey("width")) {
            throw new IllegalArgumentException("width must be specified in properties");
        }
        if (!properties.containsKey("height")) {
            throw new IllegalArgumentException("height must be specified in properties");
        }
        // Math.ceil rounds a fractional length up, so a width of 12.5px gives a 13-pixel-wide
        // image; a value without a known unit suffix throws.
        int width = (int) Math.ceil(Length.parse(properties.get("width").toString()).getValue());
        int height = (int) Math.ceil(Length.parse(properties.get("height").toString()).getValue());

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            render(model, language, g, properties);
        } finally {
            g.dispose();
        }
        ImageIO.write(image, "png", output);
    }
}
