package app.core;

/**
 * Logs outgoing response frames for each stream, with one method per frame kind.
 */
public interface ResponseLogger {

    void writeHeader(String name, String value);

    void logHeaders(int streamId, boolean endHeaders, boolean endStream, int headerBlockLength);

    void logContinuation(int streamId, boolean endHeaders, boolean endStream, int length);

    void logData(int streamId, boolean endStream, int bytes);
}
