package qhs.codec;

import java.nio.ByteBuffer;

import app.core.PushPromiseFrameWriter;

/**
 * 写入http2 PUSH_PROMISE帧(RFC 9113 6.6)：可选的填充长度、被承诺的流标识符、头部块片段与填充。
 */
public class PushPromiseFrameEncoder extends PacketBase implements PushPromiseFrameWriter {

	/**
	 * Payload is the optional pad-length byte, the 4-byte promised id, block[offset, end) and the
	 * padding. For example, padded with 10 block bytes and 5 padding bytes gives length 20.
	 */
	@Override
	public boolean write(ByteBuffer output, boolean endHeaders, boolean padded, int streamId, int promisedStreamId,
			byte[] block, int offset, int end, byte[] padding, int paddingOffset, int paddingEnd) {
		status = 0;
		resetState();
		if (offset < 0 || end > block.length || end < offset) {
			codeLocation = 1010;
			status = -1;
			return false;
		}
		int paddingLength = padded ? paddingEnd - paddingOffset : 0;
		// padding is read only when padded, and its length must fit the one-byte pad-length field.
		if (padded && (paddingOffset < 0 || paddingEnd > padding.length || paddingLength < 0 || 255 < paddingLength)) {
			codeLocation = 1020;
			status = -1;
			return false;
		}
		// Server-initiated streams use positive even ids.
		if (promisedStreamId <= 0 || (promisedStreamId & 1) != 0) {
			codeLocation = 1030;
			status = -1;
			return false;
		}
		int length = (padded ? 1 : 0) + 4 + end - offset + paddingLength;
		if (!writeHeader(output, length, Codes.PUSH_PROMISE, (endHeaders ? Flags.END_HEADERS : 0) | (padded ? Flags.PADDED : 0), streamId)) {
			return false;
		}
		if (output.remaining() < length) {
			codeLocation = 1040;
			status = -3;
			return false;
		}
		if (padded) {
			output.put((byte) paddingLength);
		}
		output.putInt(promisedStreamId);
		output.put(block, offset, end - offset);
		if (padded) {
			output.put(padding, paddingOffset, paddingLength);
		}
		return true;
	}

	@Override
	public boolean write(ByteBuffer output, boolean endHeaders, int streamId, int promisedStreamId, byte[] block, int offset, int end) {
		return write(output, endHeaders, false, streamId, promisedStreamId, block, offset, end, null, -1, -1);
	}

}
