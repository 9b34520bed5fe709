package qhs.sys;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.core.ThreadHolder;
import qhs.codec.KeyQueue;
import qhs.impl.HTTPResponseImpl;
import qhs.impl.ThreadContextImpl;
import qhs.interfaces.HTTPRequest;
import qhs.interfaces.ServerStatus;
import qhs.interfaces.ServiceModuleNode;
import qhs.interfaces.ServiceModulePool;
import qhs.interfaces.ThreadState;
import qhs.y4b8mkmzcb8txl2rsdef.ConnectionState;

/**
 * 工作线程：用自己的选择器处理分配给它的连接，并在本线程中调用服务模块处理请求。<br>
 */
public class WorkerThread extends Thread implements ThreadHolder{

	private final ServerStatus serverStatus;
	private final ThreadState threadState;
	private final ServiceModulePool modules;
	private final Selector selector;
	private final ThreadContextImpl context;
	private final qhs.interfaces.ThreadContext outerContext;
	private final KeyQueue<SelectionKey> keyQueue = new KeyQueue<SelectionKey>();
	// 接收线程新分配的连接。
	private final ArrayList<ConnectionState> added = new ArrayList<ConnectionState>();

	public WorkerThread(ServerStatus serverStatus, ThreadState threadState, ServiceModulePool modules) throws Exception{
		this.serverStatus = serverStatus;
		this.threadState = threadState;
		this.modules = modules;
		this.selector = Selector.open();
		this.context = new ThreadContextImpl(serverStatus, 8192);
		this.outerContext = new qhs.impl.outer.ThreadContext(context);
	}

	@Override
	public ThreadState getThreadState(){
		return threadState;
	}

	/**
	 * 把连接交给本线程处理（由接收线程调用）。
	 */
	public void add(ConnectionState connection){
		synchronized(added){
			added.add(connection);
		}
		selector.wakeup();
	}

	private ConnectionState[] takeAdded(){
		synchronized(added){
			ConnectionState[] list = added.toArray(new ConnectionState[0]);
			added.clear();
			return list;
		}
	}

	@Override
	public void run(){
		Thread.currentThread().setName("qhs-worker");
		threadState.toWait();
		try{
			while(!serverStatus.isServerExiting()){
				for(ConnectionState connection : takeAdded()){
					connection.start(this, selector);
				}
				selector.select(200);
				keyQueue.load(selector.selectedKeys().iterator());
				while(keyQueue.hasNext()){
					((ConnectionState)keyQueue.next().attachment()).selected();
				}
			}
		}catch(Throwable ignore){
		}finally{
			// 终止运行：向各连接发送GOAWAY并关闭。
			for(SelectionKey key : selector.keys().toArray(new SelectionKey[0])){
				((ConnectionState)key.attachment()).shutdown();
			}
			for(ConnectionState connection : takeAdded()){
				connection.getSocket().close();
			}
			try{
				selector.close();
			}catch(Exception ignore){
			}
			threadState.setTerminated();
		}
	}

	/**
	 * 处理一个请求：请求路径等于服务模块ID时调用该模块，否则以404答复；
	 * errorStatus不为0时以该状态码答复。
	 * @return 不能完成响应（已发送响应头部后出错）时返回false。
	 */
	public boolean dispatch(HTTPRequest request, HTTPResponseImpl response, int errorStatus){
		if(errorStatus == 0){
			char[] path = new String(request.getRequestURI().getPath(true), StandardCharsets.UTF_8).toCharArray();
			ServiceModuleNode node = path.length == 0 ? null : modules.find(path, 0, path.length);
			if(node == null){
				errorStatus = 404;
			}else{
				context.set(request, response);
				try{
					node.getContext().invoke(outerContext);
				}catch(Throwable e){
					errorStatus = 500;
				}finally{
					context.set(null, null);
				}
			}
		}
		if(errorStatus != 0){
			try{
				response.clearHeaders();
				response.setStatusCode(errorStatus);
			}catch(Exception e){
				return false;
			}
		}
		return true;
	}
}
