/*
 * Gives each thread its own 102400-byte heap ByteBuffer, created on that thread's first call and
 * found again by its thread id afterward. Both methods synchronize on the pool, so a lookup never
 * sees the array half grown. Entries are never removed, so the count only rises.
 */
package qhs.codec;

import java.nio.ByteBuffer;

public class ThreadBufferPool {

	private static class ThreadBufferEntry {
		private final long threadId;
		private final ByteBuffer buffer;
		private ThreadBufferEntry(long threadId, ByteBuffer buffer) {
			this.threadId = threadId;
			this.buffer = buffer;
		}
	}

	private ThreadBufferEntry[] buffers = new ThreadBufferEntry[0];

	public synchronized ByteBuffer getThreadBuffer() {
		long threadId = Thread.currentThread().getId();

		for (ThreadBufferEntry bufferWrapper : buffers) {
			if (bufferWrapper.threadId == threadId) {
				return bufferWrapper.buffer;
			}
		}

		// Each new thread grows the array by exactly one slot by copying the old entries, so a
		// lookup costs time in proportion to the number of threads seen.
		ThreadBufferEntry[] array = new ThreadBufferEntry[buffers.length + 1];

		if (0 < buffers.length) {
			System.arraycopy(buffers, 0, array, 0, buffers.length);
		}

		ThreadBufferEntry bufferWrapper = new ThreadBufferEntry(
			threadId, ByteBuffer.allocate(102400));

		try {
			array[array.length - 1] = bufferWrapper;

			buffers = array;
		} catch (Throwable exc) {
			return bufferWrapper.buffer;
		}

		return bufferWrapper.buffer;
	}

	public synchronized int getBufferCount() {
		return buffers.length;
	}
}
