/*
 * Handles a closed socket by clearing its connection timers, putting its inactive node back on
 * that node's queue, and clearing the connection's buffered objects. Debug messages and exception
 * traces go to the LogSink only when its get() returns non-null. outputException renders a stack
 * trace to text and writes it tagged with the calling thread's id.
 */
package qhs.impl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import app.core.LogSink;
import qhs.interfaces.CloseListener;
import qhs.interfaces.Socket;
import qhs.connection.ConnectionState;

/**
 * 关闭监听器实现类。<br>
 */
@SuppressWarnings("all")//忽略全部警告。
public class CloseListenerImpl implements CloseListener
{

	private static final void header(){}

	public CloseListenerImpl(final LogSink debugOutputer){
		this.debugOutputer = debugOutputer;
	}

//数据成员

	final private LogSink debugOutputer;

//DebugOutputer

	public synchronized LogSink getDebugOutputer(){
		return this.debugOutputer;
	}

//异常日志输出

	public synchronized void outputException(final String prefix, final Throwable throwable){
		// The stack trace is printed into an in-memory buffer so it can be sent as one string
		// after the prefix.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(data);
		throwable.printStackTrace(ps);
		this.debugOutputer.output(Thread.currentThread().getId(),
								  prefix + data.toString());
		ps.close();
	}

//closedSocket

	public synchronized void closedSocket(final Socket socket) throws Throwable{
		ConnectionState attachment = (ConnectionState)socket.attachment();
		attachment.timer.clearReadWriteStartTime();
		attachment.timer.clearSleepStartTime();
		// The node is queued before the cleanup below, so a failure while clearing objects does
		// not keep it out of the queue.
		attachment.inactiveNode.getObjectQueue().put(attachment.inactiveNode);
		try{
			// Both debug messages are skipped when get() returns null.
			if( this.debugOutputer.get() != null ){
				this.debugOutputer.output(Thread.currentThread().getId(),
										  "关闭网络连接。");
				this.debugOutputer.output(Thread.currentThread().getId(),
										  "正在清除连接特定对象...");
			}
			// Any Throwable from clearing is caught and only logged, so it never leaves
			// closedSocket; the earlier steps are outside this try.
			attachment.bufferedObjects.invokeClearMethodOnBufferedObjects();
		}catch( Throwable e ){
			if( this.debugOutputer.get() != null ){
				this.outputException("清除连接特定对象时抛出异常:\r\n",
									 e);
			}
		}
	}

}
