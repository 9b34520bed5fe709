/*
 * Wraps a connected SocketChannel as the program's Socket and records addresses, blocking mode,
 * timeouts, attachments and the last error text. Read and write failures are stored in errorString
 * and returned as -1 instead of being thrown. With an SSLEngine it does non-blocking TLS in place:
 * sslRead pulls and unwraps records through fill, sslWrite wraps plaintext, and handshake runs
 * delegated tasks and writes handshake messages from inside both. Four write-mode buffers carry
 * ciphertext and plaintext between calls. Plaintext written mid-handshake is stashed, and
 * wrapStashed sends it once the handshake completes. close tears down the channel and calls the
 * listener at most once.
 */
package qhs.sys;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngineResult;

import qhs.interfaces.CloseListener;
import qhs.interfaces.ReadableDataDetecter;
import qhs.interfaces.SSLEngine;
import qhs.interfaces.Socket;
import qhs.interfaces.SocketFD;
import qhs.interfaces.StartTimes;

/**
 * 基于SocketChannel的套接字类。<br>
 * 关闭时调用关闭监听器（只调用一次）。<br>
 * 有SSLEngine时是安全套接字：在本对象中握手、封包与解包（非阻塞）；read()返回解密的数据，write()加密后写出。<br>
 */
public class SocketImpl implements Socket{

	private final SocketChannel channel;
	private final Object attachment;
	private final String serverAddress;
	private final int serverPort;
	private final String clientAddress;
	/**
	 * This is refreshed from the channel at construction and changes later only when
	 * configureBlocking succeeds.
	 */
	private boolean blocking = false;
	private long readTimeout = 0;
	private long writeTimeout = 0;
	private CloseListener closeListener = null;
	private StartTimes startTimes = null;
	/**
	 * Kept only for callers through setByteBuffer and getByteBuffer; the read and write paths here
	 * never use it.
	 */
	private ByteBuffer byteBuffer = null;
	private ReadableDataDetecter readableDataDetecter = null;
	private String errorString = null;
	/**
	 * This guards close so teardown and the listener run at most once. readable also reports
	 * !closed when no detector is set.
	 */
	private boolean closed = false;
	// 安全套接字协议引擎（null表示不加密）与它的缓冲区（都是写模式）。
	private final SSLEngine sslEngine;
	/**
	 * In each buffer the position is the count of held bytes. inNetBuffer holds received
	 * ciphertext not yet unwrapped, outNetBuffer holds wrapped ciphertext not yet written, and
	 * inAppBuffer holds decrypted bytes not yet returned by read.
	 */
	private ByteBuffer inNetBuffer = null;
	private ByteBuffer outNetBuffer = null;
	private ByteBuffer inAppBuffer = null;
	// 已加密（在outNetBuffer中）但还没有报告为已写出的明文字节数。
	private int copiedPlainText = 0;
	// 握手期间写入的明文（握手完成后加密写出）。
	private ByteBuffer stashedPlainText = null;

	/**
	 * @param channel 已连接的套接字通道。
	 * @param attachment 附加对象（连接上下文）。
	 */
	public SocketImpl(SocketChannel channel, Object attachment) throws Exception{
		this(channel, attachment, null);
	}

	/**
	 * @param channel 已连接的套接字通道。
	 * @param attachment 附加对象（连接上下文）。
	 * @param sslEngine 安全套接字协议引擎，null表示不加密。
	 */
	public SocketImpl(SocketChannel channel, Object attachment, SSLEngine sslEngine) throws Exception{
		this.channel = channel;
		this.sslEngine = sslEngine;
		if(sslEngine != null){
			try{
				// Any Throwable from starting the handshake or sizing the buffers is rethrown as
				// an Exception that carries only its text.
				sslEngine.beginHandshake();
				inNetBuffer = sslEngine.createPacketDataBuffer(null);
				outNetBuffer = sslEngine.createPacketDataBuffer(null);
				inAppBuffer = sslEngine.createApplicationDataBuffer(null);
				// The stash has room for one application block; sslWrite accepts no more plaintext
				// during a handshake than fits here.
				stashedPlainText = sslEngine.createApplicationDataBuffer(null);
			}catch(Throwable e){
				throw new Exception(e.toString());
			}
		}
		this.attachment = attachment;
		// Addresses are captured once here, so the getters still answer after the channel is
		// closed.
		InetSocketAddress local = (InetSocketAddress)channel.getLocalAddress();
		InetSocketAddress remote = (InetSocketAddress)channel.getRemoteAddress();
		this.serverAddress = local.getAddress().getHostAddress();
		this.serverPort = local.getPort();
		this.clientAddress = remote.getAddress().getHostAddress();
		this.blocking = channel.isBlocking();
	}

	@Override
	public synchronized SocketChannel getSocketChannel(){
		return channel;
	}

	@Override
	public synchronized SocketFD getSocketFD(){
		return null;
	}

	@Override
	public synchronized String getServerAddress(){
		return serverAddress;
	}

	@Override
	public synchronized int getServerPort(){
		return serverPort;
	}

	@Override
	public synchronized String getClientAddress(){
		return clientAddress;
	}

	@Override
	public synchronized void setBlocking(boolean blocking){
		try{
			channel.configureBlocking(blocking);
			this.blocking = blocking;
		}catch(Exception e){
			// A failed mode change leaves blocking unchanged and only records the error text.
			errorString = e.toString();
		}
	}

	@Override
	public synchronized boolean isBlocking(){
		return blocking;
	}

	@Override
	public synchronized void setReadTimeout(long readTimeout){
		this.readTimeout = readTimeout;
	}

	@Override
	public synchronized long getReadTimeout(){
		return readTimeout;
	}

	@Override
	public synchronized void setWriteTimeout(long writeTimeout){
		this.writeTimeout = writeTimeout;
	}

	@Override
	public synchronized long getWriteTimeout(){
		return writeTimeout;
	}

	@Override
	public synchronized boolean readable(long timeout){
		if(readableDataDetecter != null){
			return readableDataDetecter.detect(channel, timeout);
		}
		// Without a detector this neither waits nor checks the channel; it only reports whether
		// close has been called.
		return !closed;
	}

	@Override
	public int read(byte[] data, int offset, int length){
		return read(ByteBuffer.wrap(data, offset, length));
	}

	/**
	 * 读取数据；连接结束或出错时返回-1。
	 */
	@Override
	public synchronized int read(ByteBuffer byteBuffer){
		try{
			if(sslEngine != null){
				return sslRead(byteBuffer);
			}
			// On the plain path this returns channel.read's result: -1 at end of stream, and
			// possibly 0 in non-blocking mode.
			return channel.read(byteBuffer);
		}catch(Throwable e){
			errorString = e.toString();
			return -1;
		}
	}

	@Override
	public int write(byte[] data, int offset, int length){
		return write(ByteBuffer.wrap(data, offset, length));
	}

	/**
	 * 写入数据；出错时返回-1。<br>
	 * 安全套接字在握手完成前、或加密的数据还没有全部写出时返回0：调用者应以同样的数据再次调用。
	 */
	@Override
	public synchronized int write(ByteBuffer byteBuffer){
		try{
			if(sslEngine != null){
				return sslWrite(byteBuffer);
			}
			// On the plain path this returns what channel.write took, which can be 0 in
			// non-blocking mode.
			return channel.write(byteBuffer);
		}catch(Throwable e){
			errorString = e.toString();
			return -1;
		}
	}

	@Override
	public void close(){
		CloseListener listener;
		synchronized(this){
			if(closed){
				return;
			}
			closed = true;
			closeSocketChannel();
			// The flag and channel teardown happen under the lock, but the listener is called
			// after the lock is released, so a listener that calls back into this socket does not
			// run while holding its monitor.
			listener = closeListener;
		}
		if(listener != null){
			try{
				listener.closedSocket(this);
			}catch(Throwable e){
				errorString = e.toString();
			}
		}
	}

	@Override
	public synchronized boolean isClosed(){
		return closed;
	}

	@Override
	public synchronized void closeSocketChannel(){
		if(sslEngine != null){
			// 尽力发送close_notify。
			try{
				// closeOutbound makes the engine need a wrap of close_notify, which handshake then
				// writes. Failures are ignored because the channel is closed right after.
				sslEngine.closeOutbound();
				handshake();
			}catch(Throwable ignore){
			}
		}
		try{
			channel.close();
		}catch(Exception e){
			errorString = e.toString();
		}
	}

	@Override
	public synchronized boolean isSocketChannelClosed(){
		return !channel.isOpen();
	}

	@Override
	public synchronized CloseListener getCloseListener(){
		return closeListener;
	}

	@Override
	public synchronized void setCloseListener(CloseListener closeListener){
		this.closeListener = closeListener;
	}

	@Override
	public synchronized StartTimes getStartTimes(){
		return startTimes;
	}

	@Override
	public synchronized void setStartTimes(StartTimes startTimes){
		this.startTimes = startTimes;
	}

	@Override
	public synchronized void setByteBuffer(ByteBuffer byteBuffer){
		this.byteBuffer = byteBuffer;
	}

	@Override
	public synchronized ByteBuffer getByteBuffer(){
		return byteBuffer;
	}

	@Override
	public synchronized String getErrorString(){
		return errorString;
	}

	@Override
	public synchronized Object attachment(){
		return attachment;
	}

	@Override
	public synchronized int getRemainingLengthOfReadData(){
		// For TLS this is the count of decrypted bytes read has not yet returned; without TLS it
		// is always 0.
		return inAppBuffer == null ? 0 : inAppBuffer.position();
	}

	@Override
	public synchronized void setReadableDataDetecter(ReadableDataDetecter readableDataDetecter){
		this.readableDataDetecter = readableDataDetecter;
	}

	@Override
	public synchronized ReadableDataDetecter getReadableDataDetecter(){
		return readableDataDetecter;
	}

	@Override
	public synchronized boolean hasRemainingInInNetBuffer(){
		// True when received ciphertext waits unwrapped, so data may be readable even when the
		// channel itself is not.
		return inNetBuffer != null && inNetBuffer.position() > 0;
	}

	@Override
	public synchronized void clearCopyStatusOfPlainText(){
		// Call this before a write that passes different data; otherwise the next sslWrite skips
		// that many bytes of it.
		copiedPlainText = 0;
	}

	@Override
	public synchronized boolean isSSLSocket(){
		return sslEngine != null;
	}

	//<editor-fold defaultstate="collapsed" desc="安全套接字">
	private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

	// 先交出已解密的数据；没有时从通道读入并解包。连接结束时返回-1。
	private int sslRead(ByteBuffer byteBuffer) throws Throwable{
		// fill runs only when no decrypted bytes are waiting, so buffered data is returned without
		// touching the channel. end is true only if fill saw the engine close or end of stream.
		boolean end = inAppBuffer.position() == 0 && fill();
		inAppBuffer.flip();
		// n is bounded by both sides. For example, 500 decrypted bytes and a 200-byte caller
		// buffer copy 200, and compact keeps the other 300 at the front for the next read.
		int n = Math.min(inAppBuffer.remaining(), byteBuffer.remaining());
		ByteBuffer part = inAppBuffer.duplicate();
		part.limit(part.position() + n);
		byteBuffer.put(part);
		inAppBuffer.position(inAppBuffer.position() + n);
		inAppBuffer.compact();
		// -1 is returned only when nothing was copied and the stream ended. A result of 0 just
		// means no complete record has arrived yet.
		return n == 0 && end ? -1 : n;
	}

	// 从通道读入并解包（握手消息也在此处理），直到不能再前进或应用数据缓冲区放不下。连接结束时返回true。
	private boolean fill() throws Throwable{
		while(true){
			// Each pass reads first; r is -1 at end of stream and 0 when nothing is waiting on a
			// non-blocking channel.
			int r = channel.read(inNetBuffer);
			inNetBuffer.flip();
			SSLEngineResult result;
			try{
				// unwrap needs read mode. The compact in finally returns the buffer to write mode
				// with any partial record kept at the front, even if unwrap throws.
				result = sslEngine.unwrap(inNetBuffer, inAppBuffer);
			}finally{
				inNetBuffer.compact();
			}
			boolean progress = r > 0 || result.bytesConsumed() > 0 || result.bytesProduced() > 0;
			// Running handshake here answers messages just unwrapped, such as sending the server's
			// flight after a ClientHello.
			progress |= handshake();
			switch(result.getStatus()){
			case CLOSED:
				return true;
			case BUFFER_OVERFLOW:
				// On overflow with decrypted data already waiting, return so read can drain it
				// first; only an empty buffer is grown by one application block.
				if(inAppBuffer.position() > 0){
					return false;
				}
				inAppBuffer = sslEngine.createApplicationDataBuffer(inAppBuffer);
				progress = true;
				break;
			case BUFFER_UNDERFLOW:
				// Underflow with a full buffer means one record is larger than the space, so the
				// buffer grows; otherwise more channel bytes are needed.
				if(!inNetBuffer.hasRemaining()){
					inNetBuffer = sslEngine.createPacketDataBuffer(inNetBuffer);
					progress = true;
				}
				break;
			default:
				break;
			}
			if(!progress){
				// The loop ends once a pass changes nothing. It reports the end only when the last
				// channel read hit end of stream.
				return r < 0;
			}
		}
	}

	// 加密并写出数据。加密的数据全部写到通道后，才把对应的明文报告为已写出。
	// 握手期间暂存明文（握手完成后加密写出），免得调用者在等待客户端的握手消息时一直等待可写。
	private int sslWrite(ByteBuffer byteBuffer) throws Throwable{
		int total = 0;
		while(true){
			// Ciphertext from an earlier call must be fully written before anything more is
			// wrapped. Until then the method returns the total so far, and the caller retries.
			if(!flushOutNetBuffer()){
				return total;
			}
			if(copiedPlainText > 0){
				// Bytes consumed by the last wrap count as written only now that their ciphertext
				// has left. For example, a 1000-byte write whose ciphertext only partly flushed
				// returns 0, and the retry with the same buffer skips and reports those 1000.
				byteBuffer.position(byteBuffer.position() + copiedPlainText);
				total += copiedPlainText;
				copiedPlainText = 0;
			}
			handshake();
			// Stop when all input has been reported, or when handshake left ciphertext unflushed.
			if(!byteBuffer.hasRemaining() || outNetBuffer.position() > 0){
				return total;
			}
			SSLEngineResult.HandshakeStatus status = sslEngine.getHandshakeStatus();
			if(status != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING && status != SSLEngineResult.HandshakeStatus.FINISHED){
				// During a handshake, plaintext is copied into the stash and reported as written
				// at once, up to the stash's free space; a full stash makes this return total + 0.
				int n = Math.min(stashedPlainText.remaining(), byteBuffer.remaining());
				ByteBuffer part = byteBuffer.duplicate();
				part.limit(part.position() + n);
				stashedPlainText.put(part);
				byteBuffer.position(byteBuffer.position() + n);
				return total + n;
			}
			// Wrapping a duplicate leaves the caller's position alone; it advances only on a later
			// pass through copiedPlainText.
			SSLEngineResult result = sslEngine.wrap(byteBuffer.duplicate(), outNetBuffer);
			copiedPlainText = result.bytesConsumed();
			if(result.getStatus() == SSLEngineResult.Status.CLOSED){
				// After the engine closes, bytes already reported are still returned; -1 is
				// returned only if there are none.
				return total > 0 ? total : -1;
			}
			if(result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW){
				// With ciphertext pending, loop to flush it and retry; an empty buffer that still
				// overflows is grown by one packet.
				if(outNetBuffer.position() > 0){
					continue;
				}
				outNetBuffer = sslEngine.createPacketDataBuffer(outNetBuffer);
			}else if(result.bytesConsumed() == 0 && result.bytesProduced() == 0){
				// 不能再前进。
				return total;
			}
		}
	}

	// 运行委派任务（在本线程中），需要时封包握手消息并写到通道。返回是否有进展。
	private boolean handshake() throws Throwable{
		boolean progress = false;
		while(true){
			switch(sslEngine.getHandshakeStatus()){
			case NEED_TASK:
				// Delegated tasks run on the calling thread, so a read or write also bears their
				// running time.
				for(Runnable task = sslEngine.getDelegatedTask(); task != null; task = sslEngine.getDelegatedTask()){
					task.run();
				}
				break;
			case NEED_WRAP:
				// Pending ciphertext is flushed first to make room. Overflow with bytes still
				// pending returns and leaves the rest to a later call.
				flushOutNetBuffer();
				SSLEngineResult result = sslEngine.wrap(EMPTY, outNetBuffer);
				if(result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW){
					if(outNetBuffer.position() > 0){
						return progress;
					}
					outNetBuffer = sslEngine.createPacketDataBuffer(outNetBuffer);
				}else if(result.bytesProduced() == 0){
					return progress;
				}
				flushOutNetBuffer();
				// awaitFlush waits only when plaintext is stashed. In that case the caller was
				// already told its data was written, and may not wait for writability.
				awaitFlush();
				break;
			case NOT_HANDSHAKING:
			case FINISHED:
				// Once the handshake completes, the stash is wrapped; the result is true if either
				// handshake steps or stashed data moved.
				return wrapStashed() || progress;
			default:
				// Other states, such as NEED_UNWRAP, need peer data, so control returns to the
				// caller.
				return progress;
			}
			progress = true;
		}
	}

	// 握手完成后加密写出暂存的明文。返回是否有进展。
	private boolean wrapStashed() throws Throwable{
		boolean progress = false;
		// Each round requires outNetBuffer to be fully flushed. flip and compact keep the stash in
		// write mode even if wrap throws.
		while(stashedPlainText.position() > 0 && flushOutNetBuffer()){
			stashedPlainText.flip();
			SSLEngineResult result;
			try{
				result = sslEngine.wrap(stashedPlainText, outNetBuffer);
			}finally{
				stashedPlainText.compact();
			}
			if(result.bytesConsumed() == 0 && result.bytesProduced() == 0){
				break;
			}
			progress = true;
		}
		flushOutNetBuffer();
		return progress;
	}

	// 暂存了明文时调用者不等待可写：握手消息没有全部写出时（很少见）在这里等待通道可写，最多一秒。
	private void awaitFlush() throws Exception{
		// There is nothing to wait for when no plaintext is stashed, no ciphertext is pending, or
		// the outbound side is done.
		if(stashedPlainText.position() == 0 || outNetBuffer.position() == 0 || sslEngine.isOutboundDone()){
			return;
		}
		// A private selector is opened for each wait and closed by try-with-resources. It polls
		// every 100 ms for up to 1000 ms and leaves any unflushed bytes for later calls.
		try(Selector selector = Selector.open()){
			channel.register(selector, SelectionKey.OP_WRITE);
			long end = System.currentTimeMillis() + 1000;
			while(!flushOutNetBuffer() && System.currentTimeMillis() < end){
				selector.select(100);
				selector.selectedKeys().clear();
			}
		}
	}

	// 把封包数据写到通道；全部写出时返回true。
	private boolean flushOutNetBuffer() throws Exception{
		if(outNetBuffer.position() == 0){
			return true;
		}
		outNetBuffer.flip();
		try{
			// A non-blocking write may take only part of the data. compact keeps the remainder at
			// the front for the next call, even on an exception.
			channel.write(outNetBuffer);
		}finally{
			outNetBuffer.compact();
		}
		return outNetBuffer.position() == 0;
	}
	//</editor-fold>
}
