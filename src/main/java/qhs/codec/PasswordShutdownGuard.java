/*
 * A loopback-only TCP listener that shuts the server down once a client sends the right password.
 * startServer opens a non-blocking server channel, a selector and a SHA-256 digest, and
 * handleConnections needs all three. pollShutdownRequest is called repeatedly and never blocks.
 * Each poll accepts at most one client at a time, reads one line, hashes it and compares the
 * result with the stored hash. Failed attempts are counted, and once maxFailures is reached, reads
 * are refused for 18 minutes. codeLocation records where the last pass ended.
 */
package qhs.codec;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;

import qhs.interfaces.ServerStatus;
import app.core.TimeSource;
import app.core.ServerLifecycle;

/**
 * qhs的密码关闭服务。
 * 在本地回环地址上监听，收到正确的密码时终止qhs的运行。
 */
public class PasswordShutdownGuard implements ServerLifecycle {
	// 本地连接服务器的端口。
	private final int port;
	// 关闭qhs的密码的hash。
	private final byte[] passwordHash;
	// 服务器套接字。
	private ServerSocketChannel serverChannel = null;
	// 选择器。
	private Selector selector = null;
	// 密码hash器。
	private MessageDigest digest = null;
	// 客户端Socket通道。
	private SocketChannel clientChannel = null;
	// 选择键队列。
	@SuppressWarnings("rawtypes")
	private final KeyQueue keyQueue = new KeyQueue<>();
	// I/O数据缓存。
	private final ByteBuffer buffer = ByteBuffer.allocate(1024);
	// 最大允许失败次数。
	private final int maxFailures;
	// 当前失败的次数。
	private int failCount = 0;
	// 上次失败的发生时间。
	private long lastFailTime = 0L;
	// 逻辑时钟。
	private final TimeSource clock;
	// 失败逻辑时钟，用于记录失败的时间。
	private final TimeSource failureClock;
	// 服务器状态。
	private ServerStatus serverStatus = null;
	// 最近一次处理结束时的位置代码。
	private int codeLocation;
	
	/**
	 * 构造一个密码防护器。
	 * 
	 * @param p 套接字端口。
	 * @param ph 密码hash。
	 * @param c 逻辑时钟。
	 * @param f 失败逻辑时钟。
	 * @param mf 最大失败次数。
	 */
	public PasswordShutdownGuard(int p,byte[] ph,TimeSource c,TimeSource f,int mf) {
		port=p;
		// The hash is cloned so that later changes to the caller's array cannot alter the stored
		// hash.
		passwordHash=ph.clone();
		clock=c;
		failureClock=f;
		maxFailures=mf;
	}
	
	/**
	 * 默认构造一个密码防护器。
	 * 
	 * @param p 套接字端口。
	 * @param ph 密码hash。
	 */
	public PasswordShutdownGuard(int p,byte[] ph) {
		// The defaults use two separate TimestampClock instances and allow 10 failures.
		this(p,ph,new TimestampClock(),new TimestampClock(),10);
	}

	/**
	 * 获取类的端口。
	 */
	public int getPort() {
		return port;
	}

	/**
	 * 获取密码的hash。
	 */
	public byte[] getPasswordHash() {
		// A copy is returned so that callers cannot modify the stored hash.
		return passwordHash.clone();
	}

	/**
	 * 获取逻辑时钟。
	 */
	public TimeSource getClock() {
		return clock;
	}

	/**
	 * 获取失败逻辑时钟。
	 */
	public TimeSource getFailureClock() {
		return failureClock;
	}

	/**
	 * 获取类的最大失败次数。
	 */
	public int getMaxFailures() {
		return maxFailures;
	}

	/**
	 * 获取类的客户端套接字。
	 */
	public SocketChannel getClientChannel() {
		return clientChannel;
	}
	
	/**
	 * 验证类的服务器套接字是否关闭。
	 */
	public boolean isServerClosed() {
		// A server that was never started counts as closed.
		if(serverChannel!=null) {
			return !serverChannel.isOpen();
		}else {
			return true;
		}
	}
	
	/**
	 * 验证类的选择器是否关闭。
	 */
	public boolean isSelectorClosed() {
		if(selector!=null) {
			return !selector.isOpen();
		}else {
			return true;
		}
	}
	
	/**
	 * 启动本类使之开始监听端口。
	 * 
	 * @throws Throwable 初始化监听异常。
	 */
	@Override
	public void startServer() throws Throwable {
		// A second start is rejected only while the current channel is still open, so the guard
		// can be started again after stopServer.
		if(serverChannel!=null&&serverChannel.isOpen()) {
			throw new Throwable("错误：已初始化了Shutdown功能。");
		}else{
			try {
				serverChannel=ServerSocketChannel.open();
				serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR,true);
				serverChannel.bind(
					new InetSocketAddress(
						InetAddress.getLoopbackAddress(),
						port
					),
					100
				);
			}catch(Throwable e) {
				// Closing inside its own try ignores a null channel or a close error, and
				// resetting to null lets a later start retry. The original cause is replaced by
				// the message.
				try{serverChannel.close();}catch(Exception ignore) {}
				serverChannel=null;
				throw new Throwable("不能把服务器套接字绑定到127.0.0.1:"+port+"。");
			}
			// The channel must be non-blocking before it can be registered with a selector.
			serverChannel.configureBlocking(false);
			selector=Selector.open();
			serverChannel.register(selector,SelectionKey.OP_ACCEPT);
			// handleConnections uses this digest, so startServer must have run before polling.
			digest=MessageDigest.getInstance("SHA-256");
		}
	}
	
	// 重置代码导航。
	private void resetCodeLocation() { codeLocation=0; }
	
	// 暴露代码导航。
	public int getCodeLocation() { return codeLocation; }
	
	/**
	 * 处理就绪的连接：接收客户端，读取其发送的密码，
	 * 把密码的SHA-256 hash与保存的hash逐字节比较。
	 * 失败次数达到上限后，需等待18分钟才能再次尝试。
	 * 如果密码相等，将返回真，否则为假。
	 * 
	 * @return 密码是否正确。
	 */
	public boolean handleConnections() {
		// codeLocation stays 0 on the success path and on paths that set no other code.
		resetCodeLocation();
		if(serverChannel==null||!serverChannel.isOpen()) {
			codeLocation=1000;
			return false;
		}
		try {
			// selectNow returns at once, and 0 ready keys ends the pass with code 1010.
			if(selector.selectNow()>0) {
				keyQueue.load(selector.selectedKeys().iterator());
				while(keyQueue.hasNext()) {
					SelectionKey key=(SelectionKey)keyQueue.next();
					if(key.isAcceptable()) {
						if(clientChannel!=null) {
							// 同时只接受一个客户端。
							serverChannel.accept().close();
							codeLocation=1015;
						}else {
							clientChannel=serverChannel.accept();
							clientChannel.configureBlocking(false);
							clientChannel.setOption(StandardSocketOptions.TCP_NODELAY,true);
							clientChannel.register(selector,SelectionKey.OP_READ);
						}
					}else if(key.isReadable()) {
						try {
							// Lockout applies only after failures reach maxFailures, and elapsed
							// time is measured from lastFailTime.
							if(failCount>=maxFailures) {
								long elapsed=clock.currentTimeMillis()-lastFailTime;
								// 距上次失败不足18分钟时拒绝尝试。
								if(1080000L>elapsed) {
									// For example, elapsed 1,000,000 ms gives remain 80,000,
									// reported as "1分20秒", while remain 45,000 is reported as
									// "45秒".
									long remain=1080000L-elapsed;
									buffer.clear();
									buffer.put((
										"尝试终止qhs运行的次数太多，需要经过"+(remain<60000L?""+remain/1000L+"秒":""+remain/60000L+"分"+remain%60000L/1000L+"秒")+"后再尝试。"
									).getBytes());
									buffer.flip();
									clientChannel.write(buffer);
									codeLocation=1020;
									closeChannel();
									continue;
								}
								// Once the 18 minutes have passed, the counter resets and this
								// read proceeds normally.
								failCount=0;
								lastFailTime=0l;
							}
							buffer.clear();
							int length=clientChannel.read(buffer);
							// A read of 0 or -1 bytes drops the client without counting a failure.
							if(length<=0) {
								clientChannel.close();
								clientChannel=null;
								codeLocation=1030;
							}else {
								byte[] line=null;
								// 把结尾的"\r\n"或缺失的换行统一为单个'\n'。
								int lineEnd=2;
								if(2<=length&&buffer.get(length-2)==(byte)'\r'&&buffer.get(length-1)==(byte)'\n') {
									lineEnd=0;
								}else if(1<=length&&buffer.get(length-1)==(byte)'\n') {
									lineEnd=1;
								}
								buffer.flip();
								line=new byte[length+3];
								buffer.get(line,0,length);
								if(lineEnd==0) {line[length-2]=(byte)'\n'; length--;} else if(lineEnd==1){}else if(lineEnd==2) line[length++]=(byte)'\n'; 
								digest.reset();
								digest.update(line,0,length);
								byte[] hash=digest.digest();
								int bound=hash.length>passwordHash.length?passwordHash.length:hash.length;
								boolean securePassed=true;
								for(int index=0;index<bound;++index) {
									if(hash[index]!=passwordHash[index]) {
										securePassed=false;
										break;
									}
								}
								buffer.clear();
								if(securePassed) {
									buffer.put((
										"密码正确，正在终止qhs的运行..."
									).getBytes());
								}else {
									// With maxFailures 10, the third failure reports 7 chances
									// left.
									++failCount;
									lastFailTime=failureClock.currentTimeMillis();
									buffer.put((
											"密码错误，还有"+(maxFailures-failCount)+"次终止qhs运行的机会。"
									).getBytes());
									codeLocation=1040;
								}
								buffer.flip();
								clientChannel.write(buffer);
								if(securePassed) {
									// 丢弃剩余的选择键。
									while(keyQueue.hasNext()) {
										keyQueue.next();
									}
									closeChannel();
									return true;
								}
							}
						}catch(Throwable e) {
							// The client is closed before rethrowing, and the outer catch then
							// swallows the error, so the pass returns false.
							closeChannel();
							throw e;
						}
						// The connection is closed after every handled read, so each connection
						// gets exactly one attempt.
						try{closeChannel();}catch(Throwable ignore) {}
					}else {
						// A ready key that is neither acceptable nor readable drops the current
						// client.
						clientChannel.close();
						clientChannel=null;
					}
				}
			}else codeLocation=1010;
		}catch(Throwable ignore) {}
		return false;
	}

	@Override
	public void setStatus(ServerStatus status) { serverStatus=status; }

	@Override
	public boolean pollShutdownRequest() {
		boolean result=handleConnections();
		// The status is marked as exiting only on a correct password, and only if a status was
		// given.
		if(result&&serverStatus!=null) serverStatus.setExiting();
		return result;
	}

	@Override
	public void stopServer() {
		if(serverChannel!=null) {
			try{serverChannel.close();}catch(Throwable ignore) {}
		}
		if(selector!=null) {
			try{selector.close();}catch(Throwable ignore) {}
		}
		if(clientChannel!=null) {
			try{clientChannel.close();}catch(Throwable ignore) {}
			clientChannel=null;
		}
		// Clearing the counters means that a restarted guard starts without any lockout.
		failCount=0;
		lastFailTime=0L;
	}
	
	// 关闭客户端通道。
	private void closeChannel() {
		try {
			// If no client is open, the exception is ignored and the field stays null.
			clientChannel.close();
			clientChannel=null;
		}catch(Throwable ignore) {}
	}
	
}
