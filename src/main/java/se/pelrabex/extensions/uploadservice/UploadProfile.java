package se.pelrabex.extensions.uploadservice;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.function.BiFunction;

import se.pelrabex.extensions.ui.ProgressCallback;

public interface UploadProfile {

    void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter,
            ProgressCallback progress) throws UploadException, IOException;

    long getID();

    boolean isEditable();

    boolean isWebbable();

    boolean isBrowsable();

    void save() throws IOException;

    void remove() throws IOException;

    String getTitle();

    String getDescription();

    URL getURL();

    URL getBrowsableURL() throws MalformedURLException;

    Class<? extends UploadService> getUploadService();
}
