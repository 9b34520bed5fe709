/*
 * Prepares each newly created socket's per-connection state and gives the socket the shared close
 * listener; the remaining accept callbacks do nothing. Every method synchronizes on this one
 * instance, so concurrent accepts run createdSocket one at a time.
 */
package qhs.impl;

import java.nio.channels.SocketChannel;

import qhs.interfaces.AcceptListener;
import qhs.interfaces.Socket;
import qhs.interfaces.SocketFD;
import qhs.sys.outer.CloseListener;
import qhs.connection.ConnectionState;

/**
 * 接受连接 监听器实现类。<br>
 */
@SuppressWarnings("all")//忽略全部警告。
public class AcceptListenerImpl implements AcceptListener
{

	public AcceptListenerImpl(CloseListener closeListener){
		this.closeListener = closeListener;
	}

//数据成员

	final private CloseListener closeListener;

//createdSocket

	public synchronized boolean createdSocket(final Socket socket){
		// The attachment must already be a ConnectionState; any other type fails here with
		// ClassCastException.
		ConnectionState attachment = (ConnectionState)socket.attachment();
		attachment.resetState();
		attachment.timer.clearReadWriteStartTime();
		attachment.timer.clearSleepStartTime();
		socket.setCloseListener(closeListener);
		attachment.registerSocket(socket);
		// Sleep timing restarts last, after the state and both timers were cleared and the socket
		// registered.
		attachment.timer.updateSleepStartTime();
		// Always returns true.
		return true;
	}

//关闭监听器

	public synchronized CloseListener getCloseListener(){
		return this.closeListener;
	}

//空实现的监听方法

	public synchronized void acceptMethodReturnedNull(final int debugCodeLocation)
	{

	}

	/**
	 * Empty, like its neighbours: these notifications are accepted and ignored.
	 */
	public synchronized void throwedException(final int debugCodeLocation)
	{

	}

	public synchronized void closeAcceptedSocket(final SocketChannel sc, final int debugCodeLocation)
	{

	}

	public synchronized void closeAcceptedSocket(final SocketFD fd, final int debugCodeLocation)
	{

	}

}
