package qhs.codec;

import app.core.TimeSource;

/**
 * 以系统时间（毫秒）为准的时钟。
 */
public class TimestampClock implements TimeSource {

	/**
	 * This is wall-clock time, so it can jump when the system clock is changed.
	 */
	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

}
