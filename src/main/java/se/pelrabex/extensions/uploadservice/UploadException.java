package se.pelrabex.extensions.uploadservice;

public class UploadException extends Exception {

    public UploadException(String message) {
        super(message);
    }
}
