package app.core;

import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public interface ServerEndpoint {
    ServerSocketChannel getServerChannel();

    ClientFactory getClientFactory();

    Pool getSelector();

    SocketChannel acceptConnection() throws Throwable;

    void shutdown();

    boolean isRunning();

    boolean isStopping();
}
