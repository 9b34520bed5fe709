/*
 * Base for HTTP/2 frame writers. It writes the 9-byte frame header into a ByteBuffer and records
 * why a write failed. writeHeader checks the length range and the stream identifier, and then the
 * buffer space, before writing anything. On failure it sets status, errorCode and codeLocation
 * together and returns false. Subclasses read these fields after a failed write, and resetState
 * clears only the location code.
 */
package qhs.codec;

import java.nio.ByteBuffer;

/**
 * http2帧写入器的基类：写入9字节的帧头。
 * status：0成功，-1参数错误，-3缓冲区空间不足。
 */
public class PacketBase {
	// 最近一次写入的结果。
	protected int status = 0;
	// HEADERS帧写入器使用的结果。
	protected int errorCode = 0;
	// 最近一次失败的位置代码。
	protected int codeLocation = 0;

	/**
	 * Only codeLocation is cleared. status and errorCode keep their last values until the next
	 * failing write.
	 */
	protected void resetState() {
		codeLocation = 0;
	}

	public int getStatus() {
		return status;
	}

	public int getCodeLocation() {
		return codeLocation;
	}

	/**
	 * 写入帧头：24位长度、8位类型、8位标志、31位流标识符。
	 */
	protected boolean writeHeader(ByteBuffer buffer, int length, int type, int flags, int streamId) {
		// The length must fit in 24 bits, at most 16777215. The stream identifier must be
		// non-negative, so the reserved top bit is written as 0.
		if (length < 0 || length > 0xFFFFFF || streamId < 0) {
			codeLocation = 10;
			status = -1;
			errorCode = -1;
			return false;
		}
		// Both checks come before any put, so a failed call leaves the buffer position unchanged.
		if (buffer.remaining() < 9) {
			codeLocation = 20;
			status = -3;
			errorCode = -3;
			return false;
		}
		// The length is written high byte first. For example, 16384 (0x004000) becomes 00 40 00.
		buffer.put((byte) (length >>> 16));
		buffer.put((byte) (length >>> 8));
		buffer.put((byte) length);
		buffer.put((byte) type);
		buffer.put((byte) flags);
		// putInt writes the four bytes in the buffer's byte order, which is big-endian unless it
		// has been changed.
		buffer.putInt(streamId);
		return true;
	}
}
