package qhs.sys;

import qhs.connection.ConnectionState;

/**
 * 管理活动连接（ConnectionState对象）的队列。<br>
 */
public class ActiveConnectionQueue extends ConnectionQueue{
	
	/**
	 * 
	 * @param ccArray 不为null，不可用长度为空。
	 */
	public ActiveConnectionQueue(ConnectionState[] ccArray){
		//  super构造器参数不可用为null。
		super(ccArray, true);
	}
}
