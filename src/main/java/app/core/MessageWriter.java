package app.core;

public interface MessageWriter {
    /**
     * ArgumentParser uses showMessage for the help text. showError is used for argument and
     * startup failures.
     */
    void showMessage(String content, String title);

    void showError(String content);
}
