package qhs.codec;

import java.nio.ByteBuffer;

import app.core.SettingsFrameWriter;

/**
 * 写入http2 SETTINGS帧：ack为真时写入无负载的确认帧，否则写入各参数的标识符与值。
 */
public class SettingsFrameEncoder extends PacketBase implements SettingsFrameWriter {

	/**
	 * Each setting is a 2-byte id and a 4-byte value, so three settings make 18 bytes. With ack,
	 * ids and values are never read.
	 */
	@Override
	public boolean write(ByteBuffer output, boolean ack, int[] ids, int[] values) {
		status = 0;
		resetState();
		int count = ack ? 0 : ids.length;
		if (!ack && values.length != count) {
			codeLocation = 1010;
			status = -1;
			return false;
		}
		if (!writeHeader(output, count * 6, Codes.SETTINGS, ack ? Flags.ACK : 0, 0)) {
			return false;
		}
		if (output.remaining() < count * 6) {
			codeLocation = 1020;
			status = -3;
			return false;
		}
		for (int i = 0; i < count; i++) {
			output.putShort((short) ids[i]);
			output.putInt(values[i]);
		}
		return true;
	}

}
