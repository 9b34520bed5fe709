package qhs.sys;

import java.util.ArrayList;

import app.core.Callback;
import app.core.ServerModuleHost;
import qhs.interfaces.SysObjInvoker;

/**
 * 服务器状态类。<br>
 * 持有各线程的唤醒回调(ThreadSignaler)，启动时逐个调用以使线程开始运行。<br>
 */
public class ServerStatusImpl implements ServerModuleHost{

	/**
	 * Only ever goes from false to true. Nothing resets it.
	 */
	private boolean exiting = false;
	private SysObjInvoker invoker = null;
	private final ArrayList<Callback> callbacks = new ArrayList<Callback>();

	@Override
	public synchronized boolean isServerExiting(){
		return exiting;
	}

	@Override
	public synchronized void setExiting(){
		exiting = true;
	}

	@Override
	public synchronized SysObjInvoker getSysObjInvoker(){
		return invoker;
	}

	@Override
	public synchronized void setInvoker(SysObjInvoker invoker){
		this.invoker = invoker;
	}

	@Override
	public synchronized void addCallback(Callback callback){
		callbacks.add(callback);
	}

	@Override
	public synchronized Callback[] getCallbacks(){
		// Returns a copy, so callers can iterate while other threads add callbacks.
		return callbacks.toArray(new Callback[0]);
	}
}
