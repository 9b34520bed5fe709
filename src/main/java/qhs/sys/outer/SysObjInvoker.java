/*
 * Passes invoke calls and ID queries to an inner invoker under this wrapper's lock, so only one
 * invocation runs through it at a time; thrown Throwables propagate unchanged.
 */
package qhs.sys.outer;

public class SysObjInvoker implements qhs.interfaces.SysObjInvoker
{
    private final qhs.interfaces.SysObjInvoker invoker;
    
    public SysObjInvoker(qhs.interfaces.SysObjInvoker invoker)
    {
        this.invoker = invoker;
    }
    
    public synchronized String invoke(long sessionId, String id, String method, String values) throws Throwable
    {
        return invoker.invoke(sessionId, id, method, values);
        
    }
    
    public synchronized long[] getIDs()
    {
        return invoker.getIDs();
    }
}
