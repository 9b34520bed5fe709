package qhs.sys;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import qhs.interfaces.CloseListener;
import qhs.interfaces.ReadableDataDetecter;
import qhs.interfaces.Socket;
import qhs.interfaces.SocketFD;
import qhs.interfaces.StartTimes;

/**
 * 基于SocketChannel的套接字类。<br>
 * 关闭时调用关闭监听器（只调用一次）。<br>
 */
public class SocketImpl implements Socket{

	private final SocketChannel channel;
	private final Object attachment;
	private final String serverAddress;
	private final int serverPort;
	private final String clientAddress;
	private boolean blocking = false;
	private long readTimeout = 0;
	private long writeTimeout = 0;
	private CloseListener closeListener = null;
	private StartTimes startTimes = null;
	private ByteBuffer byteBuffer = null;
	private ReadableDataDetecter readableDataDetecter = null;
	private String errorString = null;
	private boolean closed = false;

	/**
	 * @param channel 已连接的套接字通道。
	 * @param attachment 附加对象（连接上下文）。
	 */
	public SocketImpl(SocketChannel channel, Object attachment) throws Exception{
		this.channel = channel;
		this.attachment = attachment;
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
			return channel.read(byteBuffer);
		}catch(Exception e){
			errorString = e.toString();
			return -1;
		}
	}

	@Override
	public int write(byte[] data, int offset, int length){
		return write(ByteBuffer.wrap(data, offset, length));
	}

	/**
	 * 写入数据；出错时返回-1。
	 */
	@Override
	public synchronized int write(ByteBuffer byteBuffer){
		try{
			return channel.write(byteBuffer);
		}catch(Exception e){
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
		return 0;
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
		return false;
	}

	@Override
	public synchronized void clearCopyStatusOfPlainText(){
	}

	@Override
	public synchronized boolean isSSLSocket(){
		return false;
	}
}
