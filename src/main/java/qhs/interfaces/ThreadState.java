/*
 * Running, terminated and pause flags, plus wait and notify operations, one wait taking a long
 * time.
 */
package qhs.interfaces;

public interface ThreadState
{
	boolean isRunning();

	boolean isTerminated();

	void setTerminated();

	boolean isPause();

	void toWait();

	void toWait(long time);

	void toNotify();
}
