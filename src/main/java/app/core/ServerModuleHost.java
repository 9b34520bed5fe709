/*
 * Extends ServerStatus with setting a SysObjInvoker and registering callbacks that can be read
 * back as an array.
 */
package app.core;

import qhs.interfaces.ServerStatus;
import qhs.interfaces.SysObjInvoker;

public interface ServerModuleHost extends ServerStatus {
    void setInvoker(SysObjInvoker invoker);

    void addCallback(Callback callback);

    Callback[] getCallbacks();
}
