/*
 * An image exporter offers a file filter, a mime type and a flag for whether the UI lists it. Its
 * write takes properties as a map or as java.util.Properties.
 */
package se.pelrabex.extensions.imageexport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

public interface ModelImageExporter {

    FileNameExtensionFilter getFilter();

    boolean isVisibleInUI();

    String getMimeType();

    void write(MTCompleteModel model, MTLanguage language, OutputStream output,
            Map<String, Object> properties) throws IOException;

    default void write(MTCompleteModel model, MTLanguage language, OutputStream output,
            Properties properties) throws IOException {
        Map<String, Object> map = new HashMap<>();
        // Keys are converted with toString and values kept as they are, then the map form of write
        // does the work.
        properties.forEach((key, value) -> map.put(key.toString(), value));
        write(model, language, output, map);
    }
}
