/*
 * Defines a listening socket addressed by a raw file descriptor. It has its own accept, blocking
 * mode, SO_REUSEADDR setting and close, plus the creator and queue used for accepted connections.
 */
package qhs.interfaces;

public interface ServerSocketFD
{
    int getFD();
    
    String getLocalAddress();
    
    int getLocalPort();
    
    ObjectQueue getConnectionContextQueue();
    
    SocketCreator getSocketCreator();
    
    boolean isIPv6Address();
    
    SocketFD accept();
    
    boolean getSO_REUSEADDR();
    
    void setSO_REUSEADDR(boolean status);
    
    boolean getBlocking();
    
    void setBlocking(boolean blocking);
    
    boolean isClosed();
    
    void close();
}
