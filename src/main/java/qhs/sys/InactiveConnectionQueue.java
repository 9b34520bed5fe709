/*
 * ConnectionQueue for inactive connections, storing each state's node in inactiveNode.
 */
package qhs.sys;

import qhs.connection.ConnectionState;

/**
 * 管理和控制非活动连接（ ConnectionState对象 ）的队列。<br>
 */
public class InactiveConnectionQueue extends ConnectionQueue{
	
	public InactiveConnectionQueue(ConnectionState[] ccArray){
		super(ccArray, false);
	}
}
