/*
 * Declares binding a server to a ServerStatus, a ThreadState monitor and a LifecycleHook. It also
 * declares opening a ThreadHolder per RouteKey, and separate calls to close or release that
 * handle.
 */
package app.core;

import qhs.interfaces.ServerStatus;
import qhs.interfaces.ThreadState;

public interface ServiceBinder {
    void bindServer(ServerStatus controller, ThreadState monitor, LifecycleHook client);

    ThreadHolder openHandle(RouteKey key);

    void closeHandle(ThreadHolder handle);

    void releaseHandle(ThreadHolder handle);
}
