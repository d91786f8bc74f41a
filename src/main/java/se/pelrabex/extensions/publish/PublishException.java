package se.pelrabex.extensions.publish;

public class PublishException extends Exception {

    public PublishException(String message) {
        super(message);
    }
}
