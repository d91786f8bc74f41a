package se.pelrabex.stubs;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;

/**
 * Stand-in for the repository server behind the store: a folder, named by the
 * setting store.dir, holding models.properties (language=, &lt;id&gt;.title=,
 * &lt;id&gt;.bounds=x,y,width,height) and a &lt;profileType&gt;.publishx
 * template for each profile type that has a default template.
 */
public class FolderStore implements MTStore, MTServer {

    private final Path folder = Paths.get(System.getProperty("store.dir", "stubs/store"));

    private final Properties models = new Properties();

    public FolderStore() {
        try (Reader reader = Files.newBufferedReader(folder.resolve("models.properties"))) {
            models.load(reader);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public MTServer getServer() {
        return this;
    }

    @Override
    public MTLanguage getCurrentLanguage() {
        return new MTLanguage(models.getProperty("language"));
    }

    @Override
    public List<MTCompleteModel> getModels() {
        List<MTCompleteModel> result = new ArrayList<>();
        for (String key : new TreeSet<>(models.stringPropertyNames())) {
            if (key.endsWith(".title")) {
                String id = key.substring(0, key.length() - ".title".length());
                String[] b = models.getProperty(id + ".bounds").split(",");
                result.add(new MTCompleteModel(id, models.getProperty(key), new Rectangle(
                        Integer.parseInt(b[0].trim()), Integer.parseInt(b[1].trim()),
                        Integer.parseInt(b[2].trim()), Integer.parseInt(b[3].trim()))));
            }
        }
        return result;
    }

    @Override
    public MTPublishTemplate getDefaultPublishTemplate(String profileType) {
        Path template = folder.resolve(profileType + ".publishx");
        try {
            return Files.exists(template) ? new MTPublishTemplate(Files.readAllBytes(template)) : null;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
