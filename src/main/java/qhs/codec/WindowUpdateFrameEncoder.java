package qhs.codec;

import java.nio.ByteBuffer;

import app.core.BufferReader;

public class WindowUpdateFrameEncoder
        extends PacketBase
        implements BufferReader {

    @Override
    public boolean writeLengthHeader(
            ByteBuffer buffer,
            int headerIndex,
            int contentLength
    ) {
        status = 0;
        resetState();
        if (contentLength <= 0) {
            codeLocation = 1010;
            status = -1;
            return false;
        }

        if (
                !writeHeader(
                        buffer,
                        4,
                        Codes.WINDOW_UPDATE,
                        0,
                        headerIndex
                )
        ) {
            return false;
        }

        if (buffer.remaining() < 4) {
            codeLocation = 1020;
            status = -3;
            return false;
        }

        // clear the sign bit
        contentLength <<= 1;
        contentLength >>>= 1;
        buffer.put((byte) ((contentLength >>> 24) & 0xff));
        buffer.put((byte) ((contentLength >>> 16) & 0xff));
        buffer.put((byte) ((contentLength >>> 8) & 0xff));
        buffer.put((byte) ((contentLength) & 0xff));

        return true;
    }

}
