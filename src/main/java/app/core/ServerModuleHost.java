package app.core;

import qhs.interfaces.ServerStatus;
import qhs.interfaces.SysObjInvoker;

public interface ServerModuleHost extends ServerStatus {
    void setInvoker(SysObjInvoker p0);

    void addModule(Callback p0);

    Callback[] getModules();
}
