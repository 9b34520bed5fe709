/*
 * Declares a connection log with a start call, event records for accept, connect, read, write,
 * close, error and redirect, and a flush. Each event is recorded as a long paired with a string,
 * and every call except getDescriptor may throw any Throwable.
 */
package app.core;

public interface ConnectionLogger {
    void start() throws Throwable;

    void logAccept(long p0, String p1) throws Throwable;

    void logConnect(long p0, String p1) throws Throwable;

    void logRead(long p0, String p1) throws Throwable;

    void logWrite(long p0, String p1) throws Throwable;

    void logClose(long p0, String p1) throws Throwable;

    void logError(long p0, String p1) throws Throwable;

    void logRedirect(long p0, String p1) throws Throwable;

    void flush() throws Throwable;

    ClassDescriptor getDescriptor();
}
