package app.core;

/**
 * Callback for accepted connections.
 */
public interface ConnectionListener {
    void onAccepted(ClientChannel channel);
}
