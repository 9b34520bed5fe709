package app.core;

public interface TimeSource {
    /**
     * Milliseconds come from an implementation of this interface, not straight from System.
     */
    long currentTimeMillis();
}
