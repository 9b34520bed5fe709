/*
 * Forwards server-status queries, the exiting flag and the invoker lookup to an inner status
 * object, each under this wrapper's lock.
 */
package qhs.sys.outer;

public class ServerStatus implements qhs.interfaces.ServerStatus
{
    private final qhs.interfaces.ServerStatus inner;
    
    public ServerStatus(qhs.interfaces.ServerStatus inner)
    {
        this.inner = inner;
    }
    
    public synchronized boolean isServerExiting()
    {
        return inner.isServerExiting();
    }
    
    public synchronized void setExiting()
    {
        inner.setExiting();
    }
    
    /**
     * Returns the inner invoker as is, not wrapped.
     */
    public synchronized qhs.interfaces.SysObjInvoker getSysObjInvoker()
    {
        return inner.getSysObjInvoker();
    }
}
