/*
 * Builds a Socket for each accepted connection, from either a SocketChannel or a SocketFD, and
 * attaches a caller-supplied object to it.
 */
package qhs.interfaces;

import java.nio.channels.SocketChannel;

public interface SocketCreator{
    public ServerSocketAddress getServerSocketAddress();                                // 返回服务端套接字地址。
    public Socket create(SocketChannel socketChannel, Object attachment);  // 返回Socket接口的对象。
    public Socket create(SocketFD socketFD, Object attachment);            // 返回Socket接口的对象。
}
