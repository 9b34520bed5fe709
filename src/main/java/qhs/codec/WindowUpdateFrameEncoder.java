/*
 * Encodes a window-update frame: a 4-byte-payload header through the inherited writeHeader, then
 * the increment as 4 big-endian bytes with its top bit cleared. On failure it returns false with
 * status and codeLocation set: -1 and 1010 for a non-positive increment, or -3 and 1020 when under
 * 4 bytes remain.
 */
package qhs.codec;

import java.nio.ByteBuffer;

import app.core.WindowUpdateFrameWriter;

public class WindowUpdateFrameEncoder
        extends PacketBase
        implements WindowUpdateFrameWriter {

    @Override
    public boolean write(
            ByteBuffer buffer,
            int streamId,
            int increment
    ) {
        status = 0;
        resetState();
        // Rejects zero and negative increments before anything is written.
        if (increment <= 0) {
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
                        streamId
                )
        ) {
            return false;
        }

        // This check runs after the header is written, against the space that is left for the
        // payload.
        if (buffer.remaining() < 4) {
            codeLocation = 1020;
            status = -3;
            return false;
        }

        // clear the sign bit
        increment <<= 1;
        increment >>>= 1;
        // Example: an increment of 65535 is written as 00 00 FF FF.
        buffer.put((byte) ((increment >>> 24) & 0xff));
        buffer.put((byte) ((increment >>> 16) & 0xff));
        buffer.put((byte) ((increment >>> 8) & 0xff));
        buffer.put((byte) ((increment) & 0xff));

        return true;
    }

}
