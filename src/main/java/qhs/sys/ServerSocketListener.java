package qhs.sys;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import app.core.ListenerInfo;
import app.core.KeyValue;
import app.core.LifecycleHook;
import app.core.ServerContext;
import app.core.ServerLifecycle;
import qhs.codec.AddressDescriptor;
import qhs.codec.ListenerContext;
import qhs.codec.SslContextProvider;
import qhs.config.Objects;
import qhs.config.interfaces.Base;
import qhs.core.LineWriter;
import qhs.dialog.PasswordInputDialog;
import qhs.impl.TraversablePoolImpl;
import qhs.interfaces.AcceptListener;
import qhs.interfaces.ObjectQueue;
import qhs.interfaces.TraversablePool;
import qhs.connection.ConnectionState;

/**
 * 监听一个ServerSocket配置的地址与端口，接收连接并依次分配给工作线程。<br>
 * 连接数达到ConnectionMaxCount时立即关闭新连接。<br>
 * SSL监听端口的连接使用由密钥库创建的安全上下文（ALPN提供h2）。<br>
 */
public class ServerSocketListener implements LifecycleHook, TraversablePool.Listener<WorkerThread>, ListenerInfo{

	private final Base.ServerSocket socketConfig;
	private final ServerSocketChannel channel;
	private final InactiveConnectionQueue connections;
	private final AcceptListener acceptListener;
	private final TraversablePool<WorkerThread> workers;
	// 监听端口上下文（持有SSL监听端口的安全上下文）。
	private final ListenerContext session;
	private ServerLifecycle lifecycle = null;
	// 正在分配给工作线程的连接。
	private ConnectionState accepted = null;

	/**
	 * @param writer 输出记录（可以为null），加载密钥库出错时输出异常。
	 * @param objectClasses 每个连接上下文的连接特定对象的类。
	 */
	public ServerSocketListener(Base config, Base.ServerSocket socketConfig, WorkerThread[] workers,
			AcceptListener acceptListener, LineWriter writer, Objects.ConnectionSpecificObjectClass[] objectClasses) throws Exception{
		this.socketConfig = socketConfig;
		this.acceptListener = acceptListener;
		this.workers = new TraversablePoolImpl<WorkerThread>(workers, this);
		// Every connection state is created up front, one per ConnectionMaxCount. The pool never
		// grows, so an empty queue means the limit is reached.
		ConnectionState[] states = new ConnectionState[socketConfig.connectionMaxCount()];
		for(int i = 0; i < states.length; i++){
			states[i] = new ConnectionState(config, socketConfig, objectClasses);
		}
		this.connections = new InactiveConnectionQueue(states);
		// The session is built before loadKeyStore because the SSL context is loaded into it.
		this.session = new ListenerContext(this, new AddressDescriptor(new InetSocketAddress(socketConfig.address(), socketConfig.port())));
		session.setConnections(states);
		if(socketConfig.isSSLServerSocket()){
			loadKeyStore(writer);
		}
		this.channel = ServerSocketChannel.open();
		try{
			// A failed bind closes the channel before rethrowing. The new message names only the
			// address and port.
			channel.bind(new InetSocketAddress(socketConfig.address(), socketConfig.port()), socketConfig.backlog());
		}catch(Exception e){
			channel.close();
			throw new Exception("不能把服务器套接字绑定到" + socketConfig.address() + ":" + socketConfig.port() + "。");
		}
	}

	// 由密钥库创建安全上下文；配置中没有密码时用对话框输入（无显示器时得到null）。
	private void loadKeyStore(LineWriter writer) throws Exception{
		final String keyStore = socketConfig.keyStore();
		String password = socketConfig.password();
		if(password == null){
			password = PasswordInputDialog.getPassword(keyStore, false);
			if(password == null){
				throw new Exception("没有输入“" + keyStore + "”密钥库文件的密码。");
			}
		}
		// The password is copied to a final local so the anonymous KeyValue can capture it.
		final String value = password;
		SslContextProvider provider = new SslContextProvider();
		provider.setKeyStores(new KeyValue[]{new KeyValue(){
			@Override
			public String getKey(){
				return keyStore;
			}

			@Override
			public String getValue(){
				return value;
			}
		}});
		// A false return is reported as a failure to load or decrypt, with a wrong password as the
		// likely cause.
		if(!provider.loadSslContexts(writer, new ServerContext[]{session})){
			throw new Exception("不能加载、解密“" + keyStore + "”密钥库文件（密码错误？）。");
		}
	}

	@Override
	public boolean isSecure(){
		return socketConfig.isSSLServerSocket();
	}

	@Override
	public String getKeyStore(){
		return socketConfig.keyStore();
	}

	@Override
	public synchronized void onStart(){
		try{
			// Blocking mode and SO_TIMEOUT are applied at start. A failure is ignored and the
			// channel keeps its defaults.
			channel.configureBlocking(socketConfig.block());
			channel.socket().setSoTimeout(socketConfig.timeout());
		}catch(Exception ignore){
		}
	}

	@Override
	public synchronized void setLifecycle(ServerLifecycle lifecycle){
		this.lifecycle = lifecycle;
	}

	@Override
	public void onStop(){
		try{
			channel.close();
		}catch(Exception ignore){
		}
	}

	/**
	 * 终止运行时调用各连接特定对象的clear()方法并清空各连接上下文的对象池。
	 */
	public void clearObjects(){
		// This visits every state in the pool, including ones not in use.
		for(ConnectionState connection : session.getConnections()){
			connection.bufferedObjects.invokeClearMethodOnBufferedObjects();
			connection.bufferedObjects.clear();
		}
	}

	/**
	 * 接收一个连接；没有连接时返回null。
	 */
	@Override
	public SocketChannel acceptConnection() throws Throwable{
		SocketChannel accepted;
		// In blocking mode accept waits at most the socket timeout. A timeout counts as "no
		// connection" and returns null.
		if(socketConfig.block()){
			try{
				accepted = channel.socket().accept().getChannel();
			}catch(SocketTimeoutException e){
				acceptListener.acceptMethodReturnedNull(1010);
				return null;
			}
		}else{
			accepted = channel.accept();
			if(accepted == null){
				acceptListener.acceptMethodReturnedNull(1020);
				// Sleeps at least 1 ms, so a sleepTime of 0 or less still does not spin on a
				// non-blocking accept.
				Thread.sleep(Math.max(1, socketConfig.sleepTime()));
				return null;
			}
		}
		ObjectQueue.Node<ConnectionState> node = connections.get();
		// The accepted channel is still returned after being closed, so the caller can tell
		// "accepted" apart from "nothing to accept" (null).
		if(node == null){
			// 连接数已达到ConnectionMaxCount。
			acceptListener.closeAcceptedSocket(accepted, 1030);
			accepted.close();
			return accepted;
		}
		ConnectionState connection = node.getObject();
		SocketImpl socket;
		try{
			socket = session.getSslContext() == null ? new SocketImpl(accepted, connection)
					: new SocketImpl(accepted, connection, new SSLEngineImpl(session.getSslContext(), socketConfig.authClient()));
		}catch(Exception e){
			// The state goes back to the pool when the socket or SSL engine cannot be built.
			connections.put(node);
			accepted.close();
			return accepted;
		}
		// When the accept listener refuses the socket, the socket is closed and its state
		// returned.
		if(!acceptListener.createdSocket(socket)){
			socket.close();
			connections.put(node);
			return accepted;
		}
		// The field is set and the pool traversed under one lock, so locate hands exactly this
		// connection to one worker (getTraversedCount is 1).
		synchronized(this){
			this.accepted = connection;
			workers.traverse();
		}
		return accepted;
	}

	@Override
	public int getTraversedCount(){
		return 1;
	}

	@Override
	public void locate(WorkerThread worker){
		worker.add(accepted);
	}
}
