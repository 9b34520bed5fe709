/*
 * Mirrors javax.net.ssl.SSLEngine but declares Throwable on operations that can fail. It adds
 * buffer sizing and creation helpers and gives access to the wrapped engine.
 */
package qhs.interfaces;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;

public interface SSLEngine  // 安全套接字协议引擎(Engine)。基本与javax.net.ssl.SSLEngine相同，但是重新定义了其方法的异常。
{
    public void beginHandshake() throws Throwable;
    public void closeInbound() throws Throwable;
    public void closeOutbound() throws Throwable;
    public Runnable getDelegatedTask();
    public SSLEngineResult.HandshakeStatus getHandshakeStatus();
    public boolean isInboundDone();
    public boolean isOutboundDone();
    public SSLSession getSession();
    /**
     * As in javax.net.ssl, unwrap decrypts network data into application data and wrap encrypts
     * application data into network data.
     */
    public SSLEngineResult unwrap(ByteBuffer netData, ByteBuffer appData) throws Throwable;
    public SSLEngineResult wrap(ByteBuffer appData, ByteBuffer netData) throws Throwable;
    int getPacketBufferSize();              // 返回封包数据缓冲区的预期大小。
    int getApplicationBufferSize();         // 返回应用程序数据缓冲区的预期大小。
    /**
     * The byteBuffer argument is handed to the implementation, which decides whether to reuse it
     * or to allocate a larger buffer.
     */
    ByteBuffer createPacketDataBuffer(ByteBuffer byteBuffer) throws Throwable;       // 创建封包数据缓冲区。
    ByteBuffer createApplicationDataBuffer(ByteBuffer byteBuffer) throws Throwable;  // 创建应用数据缓冲区。
    /**
     * Gives direct access to the wrapped engine for calls that this interface does not cover.
     */
    javax.net.ssl.SSLEngine getInnerSSLEngine();  // 获得对应的javax.net.ssl.SSLEngine对象。
}
