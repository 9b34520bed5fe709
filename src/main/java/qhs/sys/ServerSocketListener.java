package qhs.sys;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import app.core.LifecycleHook;
import app.core.ServerLifecycle;
import qhs.config.interfaces.Base;
import qhs.impl.TraversablePoolImpl;
import qhs.interfaces.AcceptListener;
import qhs.interfaces.ObjectQueue;
import qhs.interfaces.TraversablePool;
import qhs.y4b8mkmzcb8txl2rsdef.ConnectionState;

/**
 * 监听一个ServerSocket配置的地址与端口，接收连接并依次分配给工作线程。<br>
 * 连接数达到ConnectionMaxCount时立即关闭新连接。<br>
 */
public class ServerSocketListener implements LifecycleHook, TraversablePool.Listener<WorkerThread>{

	private final Base.ServerSocket socketConfig;
	private final ServerSocketChannel channel;
	private final InactiveConnectionQueue connections;
	private final AcceptListener acceptListener;
	private final TraversablePool<WorkerThread> workers;
	private ServerLifecycle lifecycle = null;
	// 正在分配给工作线程的连接。
	private ConnectionState accepted = null;

	public ServerSocketListener(Base config, Base.ServerSocket socketConfig, WorkerThread[] workers,
			AcceptListener acceptListener) throws Exception{
		this.socketConfig = socketConfig;
		this.acceptListener = acceptListener;
		this.workers = new TraversablePoolImpl<WorkerThread>(workers, this);
		ConnectionState[] states = new ConnectionState[socketConfig.connectionMaxCount()];
		for(int i = 0; i < states.length; i++){
			states[i] = new ConnectionState(config, socketConfig);
		}
		this.connections = new InactiveConnectionQueue(states);
		this.channel = ServerSocketChannel.open();
		try{
			channel.bind(new InetSocketAddress(socketConfig.address(), socketConfig.port()), socketConfig.backlog());
		}catch(Exception e){
			channel.close();
			throw new Exception("不能把服务器套接字绑定到" + socketConfig.address() + ":" + socketConfig.port() + "。");
		}
	}

	@Override
	public synchronized void onStart(){
		try{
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
	 * 接收一个连接；没有连接时返回null。
	 */
	@Override
	public SocketChannel acceptConnection() throws Throwable{
		SocketChannel accepted;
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
				Thread.sleep(Math.max(1, socketConfig.sleepTime()));
				return null;
			}
		}
		ObjectQueue.Node<ConnectionState> node = connections.get();
		if(node == null){
			// 连接数已达到ConnectionMaxCount。
			acceptListener.closeAcceptedSocket(accepted, 1030);
			accepted.close();
			return accepted;
		}
		ConnectionState connection = node.getObject();
		SocketImpl socket;
		try{
			socket = new SocketImpl(accepted, connection);
		}catch(Exception e){
			connections.put(node);
			accepted.close();
			return accepted;
		}
		if(!acceptListener.createdSocket(socket)){
			socket.close();
			return accepted;
		}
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
