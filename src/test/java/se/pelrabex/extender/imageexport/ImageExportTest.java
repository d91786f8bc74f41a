package se.pelrabex.extender.imageexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

class ImageExportTest {

    private final MTCompleteModel model = new MTCompleteModel("m1", "Order & delivery", new Rectangle(10, 10, 300, 200));

    private final MTLanguage language = new MTLanguage("English");

    private Map<String, Object> properties() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("width", "310px");
        properties.put("height", "210px");
        properties.put("fillImgDirectory", System.getProperty("java.io.tmpdir"));
        return properties;
    }

    @Test
    void svgHoldsTheModelAtTheGivenSize() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SVGImageExporter().write(model, language, out, properties());
        Element svg = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
        assertEquals("svg", svg.getTagName());
        assertEquals("310px", svg.getAttribute("width"));
        assertEquals("210px", svg.getAttribute("height"));
        assertTrue(svg.getTextContent().contains("Order & delivery"));
    }

    @Test
    void svgRefusesPropertiesWithoutSizeOrFillImgDirectory() {
        for (String key : new String[]{"width", "height", "fillImgDirectory"}) {
            Map<String, Object> properties = properties();
            properties.remove(key);
            assertThrows(IllegalArgumentException.class,
                    () -> new SVGImageExporter().write(model, language, new ByteArrayOutputStream(), properties), key);
        }
    }

    @Test
    void pngFromPropertiesHasTheGivenSize() throws Exception {
        Properties properties = new Properties();
        properties.putAll(properties());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PNGImageExporter().write(model, language, out, properties);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(310, image.getWidth());
        assertEquals(210, image.getHeight());
    }
}
