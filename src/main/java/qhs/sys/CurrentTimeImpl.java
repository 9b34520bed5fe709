/*
 * Caches the wall-clock millis taken by time() so get() can return it later; both methods lock the
 * instance.
 */
package qhs.sys;

import qhs.interfaces.CurrentTime;

/**
 * 当前时间类。<br>
 */
public class CurrentTimeImpl implements CurrentTime{

	private long milliseconds = 0;
	
	@Override
	public synchronized long time(){
		//　获取当前时间并记录。
		return this.milliseconds = System.currentTimeMillis();
	}
	
	@Override
	public synchronized long get(){
		//　最近一次调用time()的返回值，　若返回0，则说明从未更新（调用）过。
		return this.milliseconds;		
	}
}
