package se.pelrabex.extensions.ui;

public interface ProgressCallback {

    void startProgress(int steps);

    void startStep(int step, String description, boolean indeterminate);

    void stepProgress(int percent);

    void stepDescription(String description);

    void finished();

    boolean isUserAborting();

    void aborted();

    void exception(Exception ex);

    void log(String msg);

    void logWarning(String msg);

    boolean isGUI();
}
