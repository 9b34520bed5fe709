/*
 * Lets one thread block until another signals it, with an optional timeout. A single
 * pending-notification flag keeps a signal sent before the wait from being lost, and all state is
 * guarded by the object's monitor.
 */
package qhs.sys;

import qhs.interfaces.ThreadState;

/**
 * 线程状态类。<br>
 * 线程调用toWait()等待，直到其它线程调用toNotify()；先调用的toNotify()不会丢失。<br>
 */
public class ThreadStateImpl implements ThreadState{

	// 是否已收到通知（尚未被toWait()消耗）。
	private boolean notified = false;
	// 是否正在等待。
	private boolean waiting = false;
	// 是否已开始运行（第一次等待结束）。
	private boolean running = false;
	private boolean terminated = false;

	@Override
	public synchronized boolean isRunning(){
		return running && !terminated;
	}

	@Override
	public synchronized boolean isTerminated(){
		return terminated;
	}

	@Override
	public synchronized void setTerminated(){
		terminated = true;
		notifyAll();
	}

	@Override
	public synchronized boolean isPause(){
		return waiting;
	}

	@Override
	public synchronized void toWait(){
		toWait(0);
	}

	@Override
	public synchronized void toWait(long time){
		// time为0时一直等待到收到通知。
		long end = System.currentTimeMillis() + time;
		waiting = true;
		try{
			while(!notified){
				long rest = end - System.currentTimeMillis();
				if(time > 0 && rest <= 0){
					break;
				}
				// A time of 0 or below waits with no limit. The loop rechecks notified after any
				// wakeup, including one caused by setTerminated.
				wait(time > 0 ? rest : 0);
			}
		}catch(InterruptedException e){
			Thread.currentThread().interrupt();
		}finally{
			waiting = false;
			// Clearing here consumes the notification even after a timeout or interrupt, and
			// several toNotify calls before one wait count as one.
			notified = false;
			running = true;
		}
	}

	@Override
	public synchronized void toNotify(){
		notified = true;
		notifyAll();
	}
}
