/*
 * Adapts one ConnectionState to the Connection interface: setup stores the state, the socket send
 * buffer and the debug helpers, and every other method reads or acts on that stored state, so
 * setup has to be called first. Each method is synchronized on this object, so a setup call never
 * interleaves with an accessor or close.
 */
package qhs.sys;

import java.nio.ByteBuffer;

import qhs.interfaces.Connection;
import qhs.interfaces.DebugOutputer;
import app.core.FrameDebugStringCreator;
import app.core.GoawayFrameSender;
import qhs.connection.GoawayFrameSenderImpl;
import qhs.connection.ConnectionState;

/**
 * 代表请求客户端连接的类。<br>
 * 
 * 实现了{@linkplain qhs.interfaces.Connection}接口。<br>
 * ConnectionImpl类的所有方法都是同步的。<br>
 * 这些访问将从 ConnectionImpl对象委托到相应的 ConnectionState状态实例上。<br>
 */
public class ConnectionImpl implements Connection{
	
	/**
	 * 用于发送携带错误码的GOAWAY帧。
	 */
	private final GoawayFrameSender goawayFrameSender = new GoawayFrameSenderImpl();
	
	/**
	 * Null until setup runs; every accessor dereferences it directly.
	 */
	private ConnectionState cc = null;
	private ByteBuffer socketSendBuffer = null;
	private DebugOutputer debugOutputerOuter = null;
	private FrameDebugStringCreator frameDebugStringCreater = null;
	
	public synchronized void setup(ConnectionState cc, ByteBuffer socketSendBuffer, 
			DebugOutputer debugOutputerOuter, FrameDebugStringCreator outerFrameDebugStringCreater){
		
		this.cc = cc;
		this.socketSendBuffer = socketSendBuffer;
		this.debugOutputerOuter = debugOutputerOuter;
		this.frameDebugStringCreater = outerFrameDebugStringCreater;
	}
	
	@Override
	public synchronized char[] getServerAddress(){
		// toCharArray builds a new array on each call, so a caller may change the result without
		// touching the stored address.
		return this.cc.getServerSocketAddress().getServerAddress().toCharArray();
	}
	
	@Override
	public synchronized int getServerPort(){
		return this.cc.getServerSocketAddress().getServerPort();
	}
	
	@Override
	public synchronized char[] getClientAddress() {
		return this.cc.getServerSocketAddress().getClientAddress().toCharArray();
	}
	
	@Override
	public synchronized void close(boolean isGracefully){
		// A graceful close only sends a GOAWAY frame with error code 0 that names cc.lastStreamId,
		// through the stored send buffer; the socket is not closed here. A non-graceful close
		// shuts the socket at once and sends no frame.
		if(isGracefully){
			// 错误码为0。
			this.goawayFrameSender.send(this.cc.lastStreamId, 0, 
					this.cc.getServerSocketAddress(), this.socketSendBuffer, 
					this.debugOutputerOuter, this.frameDebugStringCreater);
		}else{
			cc.closeSocket();
		}
	}
	
	@Override
	public synchronized int getRequestedTimes() {
		return this.cc.getRequestedTimes();
	}
	
	@Override
	public synchronized int getRequestMaxTimes() {
		return this.cc.getRequestMaxTimes();
	}
	
	@Override
	public synchronized void incRequestMaxTimes(int step) {
		
		// The change is applied to the ConnectionState, so getRequestMaxTimes reflects it on the
		// next call.
		this.cc.incRequestMaxTimes(step);
	}
	
	@Override
	public synchronized Object getObject(char[] key) {
		return this.cc.objects.get(key);
	}
}
