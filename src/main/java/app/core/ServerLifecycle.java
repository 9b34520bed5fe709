package app.core;

import qhs.interfaces.ServerStatus;

/**
 * Main calls setStatus before it starts polling, polls pollShutdownRequest every 100 ms, and calls
 * stopServer after the loop ends.
 */
public interface ServerLifecycle {
    void startServer() throws Throwable;

    void setStatus(ServerStatus status);

    boolean pollShutdownRequest();

    void stopServer();
}
