/*
 * Wraps the bytes of a publish template, stored and returned as the same array.
 */
package se.pelrabex.extensions.store;

public class MTPublishTemplate {

    private final byte[] publishTemplateData;

    public MTPublishTemplate(byte[] publishTemplateData) {
        this.publishTemplateData = publishTemplateData;
    }

    public byte[] getPublishTemplateData() {
        return publishTemplateData;
    }
}
