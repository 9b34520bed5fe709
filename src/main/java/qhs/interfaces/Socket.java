/*
 * Defines a connection that is backed either by a java.nio SocketChannel or by a raw SocketFD. It
 * adds read and write timeouts, close listeners and start-time tracking, and can optionally layer
 * a secure socket protocol over the raw channel.
 */
package qhs.interfaces;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface Socket
{
    /**
     * Only one of these two accessors matches the kind of connection actually held.
     */
    SocketChannel getSocketChannel();

    SocketFD getSocketFD();

    String getServerAddress();

    int getServerPort();

    void setBlocking(boolean blocking);

    boolean isBlocking();

    void setReadTimeout(long readTimeout);

    long getReadTimeout();

    void setWriteTimeout(long writeTimeout);

    long getWriteTimeout();

    /**
     * Waits up to the given timeout and reports whether data can be read.
     */
    public boolean readable(long timeout);

    public int read(byte[] data, int offset, int length);

    public int read(ByteBuffer byteBuffer);

    public int write(byte[] data, int offset, int length);

    public int write(ByteBuffer byteBuffer);

    public void close();

    public boolean isClosed();

    /**
     * closeSocketChannel and isSocketChannelClosed work on the underlying channel, which is
     * separate from close and isClosed on this object.
     */
    public void closeSocketChannel();

    public boolean isSocketChannelClosed();

    CloseListener getCloseListener();

    void setCloseListener(CloseListener closeListener);

    public StartTimes getStartTimes();

    public void setStartTimes(StartTimes startTimes);

    public void setByteBuffer(ByteBuffer byteBuffer);

    public ByteBuffer getByteBuffer();

    public String getClientAddress();               // 获得客户端IP地址。

    public String getErrorString();                 // 返回最近一次错误的描述字符串。

    Object attachment();                            // 返回该套接字对象持有的附加对象。

    /**
     * This count covers data that has already been received but not yet handed out by read, for
     * example decrypted data that is still buffered on a secure socket.
     */
    public int getRemainingLengthOfReadData();      // 返回剩余的未读取的数据字节数。

    void setReadableDataDetecter(ReadableDataDetecter readableDataDetecter);  // 设置可读数据检测器。

    ReadableDataDetecter getReadableDataDetecter();  // 获得可读数据检测器。

    boolean hasRemainingInInNetBuffer();                         // 返回内部网络数据输入缓冲区中是否有剩余的数据。

    void clearCopyStatusOfPlainText();              // 清空明文数据拷贝状态。

    boolean isSSLSocket();                          // 返回该套接字是否使用安全套接字协议。
}
