/*
 * Wraps a java.nio ServerSocketChannel and attaches the SocketCreator and connection context queue
 * used for each accepted connection.
 */
package qhs.interfaces;

import java.nio.channels.SocketChannel;

public interface ServerSocketChannel
{
    java.nio.channels.ServerSocketChannel getInnerServerSocketChannel();
    
    SocketCreator getSocketCreator();
    
    ObjectQueue getConnectionContextQueue();
    
    SocketChannel accept() throws Throwable;
    
    void close();
    
    boolean isClosed();
    
    boolean isConnectionBlocking();
}
