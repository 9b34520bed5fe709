/*
 * Object queue over ConnectionState objects that also stores in each state the queue node that
 * belongs to it, as activeNode or inactiveNode depending on the flag. The constructor takes every
 * node out once to link it to a state, then puts them all back. clear empties the queue and
 * unlinks those fields again.
 */
package qhs.sys;

import qhs.connection.ConnectionState;

/**
 * 管理 ConnectionState 对象的队列。
 */
public class ConnectionQueue extends ObjectQueueImpl<ConnectionState>{
	private static void _ReadMe(){
	}
	
	//　ccArray是构造器参数数组的浅拷贝。
	private final ConnectionState[] ccArray;
	private final boolean isActiveConnectionQueue;
	
	/**
	 * 
	 * @param ccArray 不为null，不可用数组长度为空。
	 * @param isActiveConnectionQueue 是否为ActiveConnectionQueue类型。
	 */
	public ConnectionQueue(ConnectionState[] ccArray, boolean isActiveConnectionQueue) {
		//  super构造器参数不可用为null。
		super(ccArray);
		this.isActiveConnectionQueue = isActiveConnectionQueue;
		//　复制ccArray，并为其中每个对象设置本队列的activeNode或inactiveNode。
		this.ccArray = ccArray.clone();
		for(ConnectionState cs : this.ccArray){
			// 根据是否为活动连接队列，设置activeNode或inactiveNode。
			if(isActiveConnectionQueue){
				// All nodes are still queued here and there are as many nodes as states, so each
				// get takes one more node.
				cs.activeNode = get();
			}else{
				cs.inactiveNode = get();
			}
		}
		//　将取出的节点放回队列。
		for(ConnectionState cs : this.ccArray){
			// put throws only for a null node, a node of another queue or a cleared queue; none of
			// these fits a node just returned by get.
			try{
				//　忽略put()抛出的异常。
				put(isActiveConnectionQueue?cs.activeNode:cs.inactiveNode);
			}catch(Exception discard){
			}
		}
	}
	
	@Override
	public synchronized void clear() {
		super.clear();
		// Only the field for this queue's kind is nulled, so a state that also sits in the other
		// kind of queue keeps that node. Null slots are skipped, which makes a repeated clear
		// harmless.
		for(int i=0; i<this.ccArray.length; i++){
			ConnectionState cs = this.ccArray[i];
			if(cs == null){
				continue;
			}
			if(isActiveConnectionQueue){
				cs.activeNode = null;
			}else{
				cs.inactiveNode = null;
			}
			this.ccArray[i] = null;
		}
	}
	
	/**
	 * 判断该对象的类型，判断是ActiveConnectionQueue类型，还是InactiveConnectionQueue类型。<br>
	 * @return 若为ActiveConnectionQueue类型返回true，否则返回false。 
	 */
	public synchronized boolean isActiveConnectionQueue(){
		//　该值在逻辑中总是不变的。
		return this.isActiveConnectionQueue;
	}
}
