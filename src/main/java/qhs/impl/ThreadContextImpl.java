package qhs.impl;

import qhs.interfaces.HTTPRequest;
import qhs.interfaces.HTTPResponse;
import qhs.interfaces.ServerStatus;
import qhs.interfaces.ThreadContext;
import qhs.sys.PushResult;
import qhs.connection.ConnectionState;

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
	// 当前请求的流；是否正在调用服务模块的push方法。
	private ConnectionState.Stream stream = null;
	private boolean pushing = false;

	public ThreadContextImpl(ServerStatus serverStatus, int tempBufferSize){
		// The status is wrapped in impl.outer once here, so every getServerStatus call returns the
		// same wrapper.
		this.serverStatus = new qhs.impl.outer.ServerStatus(serverStatus);
		this.tempByteBuffer = new byte[tempBufferSize];
		this.tempCharBuffer = new char[tempBufferSize];
	}

	/**
	 * 设置当前处理的请求与响应。
	 */
	public synchronized void set(HTTPRequest request, HTTPResponseImpl response){
		// A promise still open on the previous stream is ended before the context moves to another
		// request or is cleared with nulls.
		if(stream != null){
			stream.endPromise();
		}
		// The stream comes from the impl response before wrapping. A null response also clears it.
		this.stream = response == null ? null : response.stream;
		this.request = request == null ? null : new qhs.impl.outer.HTTPRequest(request);
		this.response = response == null ? null : new qhs.impl.outer.HTTPResponse(response);
	}

	/**
	 * 开始（客户端允许服务器推送时）或结束服务模块push方法的调用；结束时发送被推送的响应。
	 * @return 是否开始了push方法的调用。
	 */
	public synchronized boolean setPushing(boolean pushing){
		// Both the starting and the ending call end any open promise. This needs a non-null
		// stream, so set must have been given a response first.
		stream.endPromise();
		// Only true when requested and the client enables push. setPushing(false) always clears
		// it.
		this.pushing = pushing && stream.isPushEnabled();
		return this.pushing;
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
		// Each call wraps a new outer response. It returns null when no promise was made.
		HTTPResponseImpl pushed = stream.getPromisedResponse();
		return pushed == null ? null : new qhs.impl.outer.HTTPResponse(pushed);
	}

	@Override
	public synchronized PushResult push(byte[] request){
		return stream.promise(request);
	}

	@Override
	public synchronized boolean isPushing(){
		return pushing;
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
