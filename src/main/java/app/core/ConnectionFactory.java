/*
 * Exposes a handler factory and creates a NetConnection from a SocketChannel.
 */
package app.core;

import java.nio.channels.SocketChannel;

public interface ConnectionFactory {

    Identified getHandlerFactory();

    NetConnection createSession(SocketChannel forHandshake, Object simulator);

}
