/*
 * Declares a connection abstraction over a SocketChannel. It carries per-connection settings and
 * state: blocking mode, a long timeout and read limit, a ChannelState, a TimerSource handler, a
 * ReadableDataDetecter, and context and user-data objects. Byte reads and writes go through
 * ByteBuffers and return int counts.
 */
package app.core;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import qhs.interfaces.ReadableDataDetecter;

public interface ClientChannel {
    SocketChannel getChannel();

    TimerSource getHandler();

    void setHandler(TimerSource handler);

    String getRemoteAddress();

    int getPort();

    String getLocalAddress();

    void setBlocking(boolean blocking);

    boolean isBlocking();

    void setTimeout(long timeout);

    long getTimeout();

    void setReadLimit(long limit);

    long getReadLimit();

    boolean reserveBytes(long count);

    int readInto(ByteBuffer buffer);

    int writeFrom(ByteBuffer buffer);

    void release();

    boolean isOpen();

    void flush();

    boolean isSecure();

    ChannelState getState();

    void setState(ChannelState state);

    Object getAttachment();

    void setDetector(ReadableDataDetecter detector);

    ReadableDataDetecter getDetector();

    boolean hasDetector();

    Object getContext();

    void setContext(Object context);

    Object getUserData();

    void setUserData(Object data);

    boolean isReadable();

    void setWritable(boolean writable);

    boolean addListener(SelectorHost listener);

    /**
     * Listeners are added and removed one at a time, but this accessor returns a single
     * SelectorHost rather than an array.
     */
    SelectorHost getListeners();

    void removeListener(SelectorHost listener);
}
