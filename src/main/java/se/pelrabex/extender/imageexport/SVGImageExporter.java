/*
 * Writes a model as an SVG document. The write method checks that the properties map has the keys
 * it needs, opens a UTF-8 StAX writer on the caller's stream and passes it to the inherited render
 * call. The createRenderer method turns a properties map into attributes on a renderer obtained
 * for the SVG MIME type with an XMLStreamWriter target. The file filter, UI visibility and MIME
 * type are fixed values.
 */
package se.pelrabex.extender.imageexport;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Exports modl to SVG image
 *
 */
public class SVGImageExporter extends AbstractImageExporter<XMLStreamWriter> {

    /**
     * Shared by every instance; offers files ending in svg in file choosers.
     */
    private static final FileNameExtensionFilter SVG_FILTER
            = new FileNameExtensionFilter("SVG Image (*.svg)", "svg");

    public SVGImageExporter() {
        super();
    }

    @Override
    public FileNameExtensionFilter getFilter() {
        return SVG_FILTER;
    }

    @Override
    public boolean isVisibleInUI() {
        return true;
    }

    @Override
    public String getMimeType() {
        return "image/svg+xml";
    }

    @Override
    protected ModelRenderer<XMLStreamWriter> createRenderer(Map<String, Object> properties) {
        Objects.requireNonNull(properties, "Can not create renderer without properties");
        // The MIME type here matches the one getMimeType returns.
        ModelRenderer<XMLStreamWriter> renderer = createRenderer("image/svg+xml", XMLStreamWriter.class);
        // Objects.toString turns an absent key into the text "null", so width, height and
        // fillImgDirectory are always set as strings; write rejects maps that lack them.
        renderer.setAttribute("width", Objects.toString(properties.get("width")));
        renderer.setAttribute("height", Objects.toString(properties.get("height")));
        renderer.setAttribute("fillImgDirectory", Objects.toString(properties.get("fillImgDirectory")));
        // Unlike the entries above, this value is passed through unconverted and may be null.
        renderer.setAttribute("draw.web.component", properties.get("draw.web.component"));

        if (properties.containsKey("useShadow")) {
            boolean useShadow = Boolean.parseBoolean(Objects.toString(properties.get("useShadow")));
            renderer.setAttribute("useShadow", useShadow);
        }

        // Both keys set the same useShadow attribute, and this one is checked second, so it wins:
        // useShadow "true" with use.shadows "false" ends as false. parseBoolean gives true only
        // for the text "true" in any case.
        if (properties.containsKey("use.shadows")) {
            boolean useShadow = Boolean.parseBoolean(Objects.toString(properties.get("use.shadows")));
            renderer.setAttribute("useShadow", useShadow);
        }

        if (properties.containsKey("linkResolver")) {
            // The cast is checked only against BiFunction, so a value of another type throws
            // ClassCastException here, while wrong type arguments are not detected.
            BiFunction<MTLanguage, String, String> resolver = (BiFunction<MTLanguage, String, String>) properties.get("linkResolver");
            renderer.setAttribute("linkResolver", resolver);
        }

        if (properties.containsKey("reduceFontSizeBy")) {
            renderer.setAttribute("reduceFontSizeBy", properties.get("reduceFontSizeBy"));
        }

        return renderer;
    }

    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream output,
            Map<String, Object> properties) throws IOException {
        Objects.requireNonNull(properties, "properties must be specified");

        // Presence is all that is checked; a key mapped to null passes and reaches the renderer as
        // "null".
        if (!properties.containsKey("fillImgDirectory")) {
            throw new IllegalArgumentException("fillImgDirectory must be "
                    + "specified in properties, where temp files are stored");
        }

        if (!properties.containsKey("width")) {
            throw new IllegalArgumentException("width must be specified in properties");
        }
        if (!properties.containsKey("height")) {
            throw new IllegalArgumentException("height must be specified in properties");
        }

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        try {
            XMLStreamWriter sw = factory.createXMLStreamWriter(
                    new BufferedWriter(
                            new OutputStreamWriter(output, "UTF-8")));
            render(model, language, sw, properties);
            // StAX close does not close the underlying output, so flush is what pushes the cached
            // XML through the BufferedWriter into the caller's stream, which stays open for the
            // caller.
            sw.flush();
            sw.close();
        } catch (XMLStreamException ex) {
            // Wraps the StAX error so callers only handle IOException; on this path the writer is
            // neither flushed nor closed.
            throw new IOException(ex);
        }
    }

}
