/*
 * Besides the start and stop callbacks, it accepts a ServerLifecycle and hands out accepted
 * SocketChannels through a call that may throw.
 */
package app.core;

import java.nio.channels.SocketChannel;

/**
 * Lifecycle hook for start/stop events.
 */
public interface LifecycleHook {
    void onStart();

    void setLifecycle(ServerLifecycle lifecycle);

    void onStop();

    SocketChannel acceptConnection() throws Throwable;
}
