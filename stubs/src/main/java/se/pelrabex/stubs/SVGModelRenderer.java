package se.pelrabex.stubs;

import java.awt.Rectangle;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Stand-in renderer of "image/svg+xml" (see AbstractStubRenderer).
 */
public class SVGModelRenderer extends AbstractStubRenderer<XMLStreamWriter> {

    @Override
    public String getMimeType() {
        return "image/svg+xml";
    }

    @Override
    public void render(MTCompleteModel model, MTLanguage language, XMLStreamWriter w) throws IOException {
        Rectangle b = model.getBounds();
        double scale = scale(model);
        try {
            w.writeStartDocument("UTF-8", "1.0");
            w.writeStartElement("svg");
            w.writeDefaultNamespace("http://www.w3.org/2000/svg");
            w.writeAttribute("width", attributes.get("width").toString());
            w.writeAttribute("height", attributes.get("height").toString());
            w.writeAttribute("viewBox", "0 0 " + width() / scale + " " + height() / scale);
            if (useShadow()) {
                rect(w, b.x + 4, b.y + 4, b, "#999999");
            }
            rect(w, b.x, b.y, b, "#ffffff");
            w.writeStartElement("text");
            w.writeAttribute("x", Double.toString(b.getCenterX()));
            w.writeAttribute("y", Double.toString(b.getCenterY()));
            w.writeAttribute("text-anchor", "middle");
            w.writeCharacters(model.getTitle());
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndDocument();
        } catch (XMLStreamException ex) {
            throw new IOException(ex);
        }
    }

    private static void rect(XMLStreamWriter w, int x, int y, Rectangle b, String fill) throws XMLStreamException {
        w.writeEmptyElement("rect");
        w.writeAttribute("x", Integer.toString(x));
        w.writeAttribute("y", Integer.toString(y));
        w.writeAttribute("width", Integer.toString(b.width));
        w.writeAttribute("height", Integer.toString(b.height));
        w.writeAttribute("fill", fill);
        w.writeAttribute("stroke", "#333333");
    }
}
