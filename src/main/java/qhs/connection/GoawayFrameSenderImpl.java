package qhs.connection;

import java.nio.ByteBuffer;

import app.core.GoawayFrameSender;
import app.core.LogSink;
import app.core.FrameDebugStringCreator;
import qhs.codec.Codes;
import qhs.codec.PacketBase;
import qhs.interfaces.Socket;

/**
 * 发送http2 GOAWAY帧：把帧写入发送缓冲区(写模式)，然后把缓冲区内容写到套接字。
 */
public class GoawayFrameSenderImpl extends PacketBase implements GoawayFrameSender {

	@Override
	public void send(int lastStreamId, int errorCode, Socket socket, ByteBuffer buffer, LogSink log,
			FrameDebugStringCreator formatter) {
		status = 0;
		resetState();
		// GOAWAY carries an 8-byte payload and always goes on stream 0, since it applies to the
		// whole connection.
		if (!writeHeader(buffer, 8, Codes.GOAWAY, 0, 0)) {
			return;
		}
		if (buffer.remaining() < 8) {
			codeLocation = 1010;
			status = -3;
			return;
		}
		// The mask clears the reserved top bit of the stream id.
		buffer.putInt(lastStreamId & 0x7FFFFFFF);
		buffer.putInt(errorCode);
		if (log != null && formatter != null) {
			log.outputSendingFrame(socket.hashCode(), formatter.formatGoaway(0, 0, lastStreamId, errorCode, 0));
		}
		buffer.flip();
		try {
			// Stops once the socket accepts nothing. Unsent bytes stay in the buffer, and compact
			// returns it to write mode even if write throws.
			while (buffer.hasRemaining() && socket.write(buffer) > 0) {
			}
		} finally {
			buffer.compact();
		}
	}

}
