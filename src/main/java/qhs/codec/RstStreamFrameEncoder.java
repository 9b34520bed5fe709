/*
 * Encodes a stream-reset frame into a ByteBuffer: a header declaring a 4-byte payload with flags
 * 0, then the int value in big-endian order, returning false when the header or the payload does
 * not fit.
 */
package qhs.codec;

import java.nio.ByteBuffer;

import app.core.RstStreamFrameWriter;

/**
 * 写入头部后，以大端序写入一个int值。
 */
public class RstStreamFrameEncoder extends PacketBase implements RstStreamFrameWriter {
    @Override
    public boolean write(ByteBuffer buf, int streamId, int value) {
        status = 0;
        resetState();
        if (!writeHeader(buf, 4, Codes.RST_STREAM, 0, streamId)) {
            return false;
        }
        // The payload needs 4 more bytes; if fewer remain, status -3 is recorded and the value is
        // not written.
        if (buf.remaining() < 4) {
            codeLocation = 1010;
            status = -3;
            return false;
        }
        // Big Endian
        buf.put((byte) (value >>> 24 & 0xff));
        buf.put((byte) (value >>> 16 & 0xff));
        buf.put((byte) (value >>> 8 & 0xff));
        buf.put((byte) (value & 0xff));
        return true;
    }

}
