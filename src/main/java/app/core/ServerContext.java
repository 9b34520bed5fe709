package app.core;

import javax.net.ssl.SSLContext;

import qhs.connection.ConnectionState;

/**
 * 监听端口上下文：监听端口的说明、地址、连接上下文、套接字工厂、对象池与TLS安全上下文。
 */
public interface ServerContext {
    ListenerInfo getListener();

    ServiceDescriptor getAddress();

    /**
     * The connections array is replaced as a whole through setConnections.
     */
    ConnectionState[] getConnections();

    void setConnections(ConnectionState[] connections);

    ClientFactory getClientFactory();

    void setClientFactory(ClientFactory clientFactory);

    Pool getObjectPool();

    SSLContext getSslContext();

    void setSslContext(SSLContext sslContext);
}
