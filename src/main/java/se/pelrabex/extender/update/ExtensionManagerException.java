package se.pelrabex.extender.update;

public class ExtensionManagerException extends Exception {

    /**
     * @param displayableError what failed, told so that the user understands it
     */
    public ExtensionManagerException(String displayableError, Throwable cause) {
        super(displayableError, cause);
    }

    public boolean isDisplayable() {
        return getMessage() != null;
    }

    public String getDisplayableError() {
        return getMessage();
    }
}
