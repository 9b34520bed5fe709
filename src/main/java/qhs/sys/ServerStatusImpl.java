package qhs.sys;

import qhs.interfaces.ServerStatus;
import qhs.interfaces.SysObjInvoker;

/**
 * 服务器状态类。<br>
 */
public class ServerStatusImpl implements ServerStatus{

	private boolean exiting = false;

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
		return null;
	}
}
