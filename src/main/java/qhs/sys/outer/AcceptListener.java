/*
 * Wraps another accept listener and forwards each callback to it unchanged, holding this wrapper's
 * monitor during every call so callbacks from different threads reach the inner listener one at a
 * time.
 */
package qhs.sys.outer;

import java.nio.channels.SocketChannel;

import qhs.interfaces.Socket;
import qhs.interfaces.SocketFD;

public class AcceptListener implements qhs.interfaces.AcceptListener
{
    private final qhs.interfaces.AcceptListener inner;
    
    public AcceptListener(qhs.interfaces.AcceptListener inner)
    {
        this.inner = inner;
    }
    
    public synchronized void acceptMethodReturnedNull(int reason)
    {
        inner.acceptMethodReturnedNull(reason);
    }
    
    public synchronized void throwedException(int reason)
    {
        inner.throwedException(reason);
    }
    
    public synchronized void closeAcceptedSocket(SocketChannel client, int reason)
    {
        inner.closeAcceptedSocket(client, reason);
    }
    
    public synchronized void closeAcceptedSocket(SocketFD client, int reason)
    {
        inner.closeAcceptedSocket(client, reason);
    }
    
    /**
     * Returns whatever the inner listener decides; this wrapper adds nothing to the decision.
     */
    public synchronized boolean createdSocket(Socket socket)
    {
        return inner.createdSocket(socket);
    }
}
