/*
 * Forwards each closed-socket notice to an inner close listener under this wrapper's lock, letting
 * any Throwable it throws pass through unchanged.
 */
package qhs.sys.outer;

import qhs.interfaces.Socket;

public class CloseListener implements qhs.interfaces.CloseListener
{
    private final qhs.interfaces.CloseListener inner;
    
    public CloseListener(qhs.interfaces.CloseListener inner)
    {
        this.inner = inner;
    }
    
    public synchronized void closedSocket(Socket socket) throws Throwable
    {
        inner.closedSocket(socket);
    }
}
