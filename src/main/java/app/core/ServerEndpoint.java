/*
 * Declares a server endpoint built on a NIO ServerSocketChannel: accepting SocketChannels, which
 * may throw any Throwable, closing, state queries, and its factories, codec and selector pool.
 */
package app.core;

import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public interface ServerEndpoint {

    ServerSocketChannel serverChannel();

    ConnectionFactory getFactory();

    Codec getCodec();

    SocketChannel accept()
            throws Throwable;

    void closeChannel();

    boolean isOpen();

    boolean isReady();

    ServerSocketChannel getServerChannel();

    ClientFactory getClientFactory();

    Pool getSelector();

    SocketChannel acceptConnection() throws Throwable;

    void shutdown();

    boolean isRunning();

    boolean isStopping();
}
