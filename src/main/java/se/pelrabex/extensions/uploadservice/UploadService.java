package se.pelrabex.extensions.uploadservice;

/**
 * A service that uploads published files to where an {@link UploadProfile} points.
 */
public interface UploadService {
}
