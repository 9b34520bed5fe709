/*
 * Wraps a server-side javax.net.ssl.SSLEngine created from the given context. It offers only "h2"
 * for ALPN and can demand client certificates. Most methods pass straight through to the inner
 * engine. The two buffer factories size their buffers from the engine's session. They create a
 * fresh buffer, or grow an existing write-mode buffer by one more packet or application block
 * while keeping the bytes it already holds.
 */
package qhs.sys;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

import qhs.interfaces.SSLEngine;

/**
 * 服务端的安全套接字协议引擎：包装javax.net.ssl.SSLEngine。<br>
 * ALPN只提供"h2"；需要时要求客户端提供证书。<br>
 */
public class SSLEngineImpl implements SSLEngine{

	private final javax.net.ssl.SSLEngine engine;

	/**
	 * @param context 监听端口的安全上下文。
	 * @param needClientAuth 是否要求客户端提供证书（ServerSocket元素的AuthClient属性）。
	 */
	public SSLEngineImpl(SSLContext context, boolean needClientAuth){
		engine = context.createSSLEngine();
		// The engine acts as the accepting side of the handshake.
		engine.setUseClientMode(false);
		// getSSLParameters returns a copy, so the changes below take effect only once they are
		// written back with setSSLParameters.
		SSLParameters parameters = engine.getSSLParameters();
		parameters.setApplicationProtocols(new String[]{"h2"});
		if(needClientAuth){
			parameters.setNeedClientAuth(true);
		}
		engine.setSSLParameters(parameters);
	}

	@Override
	public void beginHandshake() throws Throwable{
		engine.beginHandshake();
	}

	@Override
	public void closeInbound() throws Throwable{
		engine.closeInbound();
	}

	@Override
	public void closeOutbound() throws Throwable{
		engine.closeOutbound();
	}

	@Override
	public Runnable getDelegatedTask(){
		return engine.getDelegatedTask();
	}

	@Override
	public SSLEngineResult.HandshakeStatus getHandshakeStatus(){
		return engine.getHandshakeStatus();
	}

	@Override
	public boolean isInboundDone(){
		return engine.isInboundDone();
	}

	@Override
	public boolean isOutboundDone(){
		return engine.isOutboundDone();
	}

	@Override
	public SSLSession getSession(){
		return engine.getSession();
	}

	@Override
	public SSLEngineResult unwrap(ByteBuffer netData, ByteBuffer appData) throws Throwable{
		return engine.unwrap(netData, appData);
	}

	@Override
	public SSLEngineResult wrap(ByteBuffer appData, ByteBuffer netData) throws Throwable{
		return engine.wrap(appData, netData);
	}

	@Override
	public int getPacketBufferSize(){
		return engine.getSession().getPacketBufferSize();
	}

	@Override
	public int getApplicationBufferSize(){
		return engine.getSession().getApplicationBufferSize();
	}

	/**
	 * 返回写模式的封包数据缓冲区：byteBuffer为null时新建；否则多留出一个封包的空间并保留其中的数据。
	 */
	@Override
	public ByteBuffer createPacketDataBuffer(ByteBuffer byteBuffer) throws Throwable{
		return enlarge(byteBuffer, getPacketBufferSize());
	}

	/**
	 * 返回写模式的应用数据缓冲区：byteBuffer为null时新建；否则多留出一个应用数据块的空间并保留其中的数据。
	 */
	@Override
	public ByteBuffer createApplicationDataBuffer(ByteBuffer byteBuffer) throws Throwable{
		return enlarge(byteBuffer, getApplicationBufferSize());
	}

	@Override
	public javax.net.ssl.SSLEngine getInnerSSLEngine(){
		return engine;
	}

	private static ByteBuffer enlarge(ByteBuffer byteBuffer, int size){
		if(byteBuffer == null){
			return ByteBuffer.allocate(size);
		}
		// The new capacity is the held bytes plus one whole block. For example, 300 held bytes
		// with a block size of 1000 give capacity 1300, and the result is still in write mode at
		// position 300.
		ByteBuffer bigger = ByteBuffer.allocate(byteBuffer.position() + size);
		// The old buffer must be in write mode: flip exposes exactly the bytes up to its position,
		// and put leaves the old buffer fully consumed.
		byteBuffer.flip();
		bigger.put(byteBuffer);
		return bigger;
	}
}
