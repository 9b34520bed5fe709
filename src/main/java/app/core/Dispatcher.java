package app.core;

/**
 * Dispatcher for WebSocket messages.
 */
public interface Dispatcher {
    void dispatch(WebSocketHandler job) throws Throwable;
}
