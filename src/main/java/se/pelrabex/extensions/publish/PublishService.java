package se.pelrabex.extensions.publish;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;

public interface PublishService {

    String getProfileType();

    PublishProfile importProfile(File file) throws IOException, PublishException;

    void publish(PublishProfile profile, UploadProfile uploadProfile, ProgressCallback progress,
            Map<String, Object> properties, boolean preview, Map<String, Object> uploadProperties)
            throws IOException, PublishException;
}
