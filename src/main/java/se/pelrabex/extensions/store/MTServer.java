package se.pelrabex.extensions.store;

/**
 * The repository server behind a store.
 */
public interface MTServer {

    /**
     * @return the default template of that profile type, or null when there is none
     */
    MTPublishTemplate getDefaultPublishTemplate(String profileType);
}
