/*
 * Keeps two timestamps, one for when a read/write began and one for when a sleep began. Each is
 * stamped from the injected CurrentTime clock and reset to -1 to mean unset. Every get, update and
 * clear locks the instance, so a get sees the whole value from the latest update or clear.
 */
package qhs.sys;

import qhs.interfaces.CurrentTime;
import qhs.interfaces.StartTimes;

/**
 * 用于提供记录事务发起的时刻点的信息的类。<br>
 */
public class StartTimesImpl implements StartTimes{
	private static void _ReadMe() {
	}
	
	private final CurrentTime currentTime;
	
	/**
	 * Read Or Write 开始时刻点 的时间 。
	 */
	private long readWriteStartTime = -1;
	/**
	 * Sleep 开始时刻点 的时间 。
	 */
	private long sleepStartTime = -1;
	
	/**
	 * 
	 * @param currentTime 不可用为null。
	 */
	public StartTimesImpl(CurrentTime currentTime){
		// Fails at construction instead of at the first update call.
		if(currentTime==null){
			throw new NullPointerException("currentTime == null");
		}
		this.currentTime = currentTime;
	}
	
	@Override
	public synchronized long getReadWriteStartTime(){
		return this.readWriteStartTime;
	}
	
	@Override
	public synchronized void updateReadWriteStartTime(){
		this.readWriteStartTime = this.currentTime.time();
	}
	
	@Override
	public synchronized void clearReadWriteStartTime() {
		this.readWriteStartTime = -1;
	}
	
	@Override
	public synchronized long getSleepStartTime(){
		return this.sleepStartTime;
	}
	
	@Override
	public synchronized void updateSleepStartTime(){
		this.sleepStartTime = this.currentTime.time();
	}
	
	@Override
	public synchronized void clearSleepStartTime() {
		this.sleepStartTime = -1;
	}
}
