/*
 * Pairs a service descriptor with creating a Socket client from a SocketChannel and an attachment
 * object.
 */
package app.core;

import java.nio.channels.SocketChannel;

import qhs.interfaces.Socket;

public interface ClientFactory {
    ServiceDescriptor getDescriptor();

    Socket createClient(SocketChannel socketChannel, Object attachment);
}
