/*
 * Wraps a selector so that selecting, registering sockets, fetching selected or accepted sockets,
 * and closing all run under one lock and never interleave on this wrapper.
 */
package qhs.sys.outer;

import qhs.interfaces.Socket;

public class Selector implements qhs.interfaces.Selector
{
    private final qhs.interfaces.Selector inner;
    
    public Selector(qhs.interfaces.Selector inner)
    {
        this.inner = inner;
    }
    
    /**
     * While the inner select blocks, other calls on this wrapper wait, since they share its
     * monitor.
     */
    public synchronized int select(long blockTime)
    {
        return inner.select(blockTime);
    }
    
    public synchronized void addSocket(Socket socket)
    {
        inner.addSocket(socket);
    }
    
    public synchronized Socket[] tryToGetSelectedSockets()
    {
        return inner.tryToGetSelectedSockets();
    }
    
    public synchronized Socket[] getAcceptedSockets()
    {
        return inner.getAcceptedSockets();
    }
    
    public synchronized void close()
    {
        inner.close();
    }
    
    public synchronized boolean isClosed()
    {
        return inner.isClosed();
    }
}
