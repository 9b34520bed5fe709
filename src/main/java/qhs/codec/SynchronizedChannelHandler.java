/*
 * Wraps another SocketListener and forwards each call to it unchanged, returning its result. Every
 * method is synchronized on this wrapper, so at most one forwarded call runs at a time across
 * threads.
 */
package qhs.codec;

import java.nio.channels.SocketChannel;

import app.core.SocketListener;
import app.core.ClientChannel;

/**
 * 对接受网络连接进行多线程同步控制处理
 */
public class SynchronizedChannelHandler implements SocketListener {
    /**
     * 接收连接原始回调实例
     */
    private final SocketListener delegate;

    /**
     * <p>
     * 初始化同步原始连接处理器.
     * </p>
     *
     * @param listener 监听接收到连接事件
     */
    public SynchronizedChannelHandler(SocketListener listener) {
        // The lock guards only calls made through this wrapper; code calling the wrapped listener
        // directly bypasses it.
        delegate = listener;
    }

    @Override
    public synchronized void setReceiveBuffer(int size) {
        delegate.setReceiveBuffer(size);
    }

    @Override
    public synchronized void setSendBuffer(int size) {
        delegate.setSendBuffer(size);
    }

    @Override
    public synchronized void onAccept(SocketChannel client, int id) {
        delegate.onAccept(client, id);
    }

    @Override
    public synchronized boolean handleChannel(ClientChannel snapshot) {
        return delegate.handleChannel(snapshot);
    }
}
