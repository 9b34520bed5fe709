package qhs.impl;

import qhs.interfaces.HTTPRequest;
import qhs.interfaces.HTTPResponse;
import qhs.interfaces.ServerStatus;
import qhs.interfaces.ThreadContext;
import qhs.sys.PushResult;

/**
 * 线程上下文类：每个工作线程一个，持有当前处理的请求与响应、临时缓冲区和用户对象。<br>
 * 交给插件的请求、响应与服务器状态都是impl.outer中的包装对象。<br>
 */
public class ThreadContextImpl implements ThreadContext{
	private final ServerStatus serverStatus;
	private final byte[] tempByteBuffer;
	private final char[] tempCharBuffer;
	private HTTPRequest request = null;
	private HTTPResponse response = null;
	private Object userObject = null;

	public ThreadContextImpl(ServerStatus serverStatus, int tempBufferSize){
		this.serverStatus = new qhs.impl.outer.ServerStatus(serverStatus);
		this.tempByteBuffer = new byte[tempBufferSize];
		this.tempCharBuffer = new char[tempBufferSize];
	}

	/**
	 * 设置当前处理的请求与响应。
	 */
	public synchronized void set(HTTPRequest request, HTTPResponse response){
		this.request = request == null ? null : new qhs.impl.outer.HTTPRequest(request);
		this.response = response == null ? null : new qhs.impl.outer.HTTPResponse(response);
	}

	@Override
	public synchronized HTTPRequest getRequest(){
		return request;
	}

	@Override
	public synchronized HTTPResponse getResponse(){
		return response;
	}

	@Override
	public synchronized HTTPResponse getPushedResponse(){
		return null;
	}

	@Override
	public synchronized PushResult push(byte[] request){
		return null;
	}

	@Override
	public synchronized boolean isPushing(){
		return false;
	}

	@Override
	public synchronized ServerStatus getServerStatus(){
		return serverStatus;
	}

	@Override
	public synchronized byte[] getTempByteBuffer(){
		return tempByteBuffer;
	}

	@Override
	public synchronized char[] getTempCharBuffer(){
		return tempCharBuffer;
	}

	@Override
	public synchronized Object getUserObject(){
		return userObject;
	}

	@Override
	public synchronized void setUserObject(Object object){
		this.userObject = object;
	}
}
