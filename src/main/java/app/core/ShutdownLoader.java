package app.core;

import qhs.core.LineWriter;

public interface ShutdownLoader {
    /**
     * Main treats a null result as a failure and aborts startup.
     */
    ServerLifecycle[] load(String fileName, LineWriter writer);
}
