/*
 * Encodes an HTTP/2-style HEADERS frame into a ByteBuffer. The full write checks the header-block
 * range and, when padded, the padding range. It then sums the frame payload length and sets the
 * flag bits. The frame header goes out through the inherited writeHeader, and the body follows in
 * wire order. A failure returns false and leaves a location code and errorCode in inherited
 * fields: -1 means a bad argument and -3 a buffer that is too small. The short overload delegates
 * with priority and padding off.
 */
package qhs.codec;

import java.nio.ByteBuffer;

import app.core.HeadersFrameWriter;

public class HeadersFrameEncoder extends PacketBase implements HeadersFrameWriter {
    @Override
    public boolean write(java.nio.ByteBuffer output, boolean endHeaders, boolean endStream, boolean priority, boolean padded,
            int streamId, boolean exclusive, int streamDependency, int weight, byte[] payload, int offset, int endOffset,
            byte[] padding, int paddingOffset, int paddingEndOffset) {
        // errorCode is cleared before any check, so a success never carries over an error value
        // from an earlier call.
        errorCode = 0;
        resetState();
        if (offset < 0) {
            codeLocation = 1010;
            errorCode = -1;
            return false;
        }
        // Together with the endOffset checks below, this demands a non-empty header block; offset
        // 2 with endOffset 2 fails at 1050.
        if (offset >= payload.length) {
            codeLocation = 1020;
            errorCode = -1;
            return false;
        }
        if (endOffset < 0) {
            codeLocation = 1030;
            errorCode = -1;
            return false;
        }
        if (endOffset > payload.length) {
            codeLocation = 1040;
            errorCode = -1;
            return false;
        }
        if (endOffset <= offset) {
            codeLocation = 1050;
            errorCode = -1;
            return false;
        }

        int paddingLength = 0;
        if (padded) {
            if (padding == null) {
                codeLocation = 1060;
                errorCode = -1;
                return false;
            }
            if (paddingOffset < 0) {
                codeLocation = 1070;
                errorCode = -1;
                return false;
            }
            if (paddingOffset >= padding.length) {
                codeLocation = 1080;
                errorCode = -1;
                return false;
            }
            if (paddingEndOffset < 0) {
                codeLocation = 1090;
                errorCode = -1;
                return false;
            }
            if (paddingEndOffset > padding.length) {
                codeLocation = 1100;
                errorCode = -1;
                return false;
            }
            // Equal offsets are accepted, giving zero padding bytes; only the pad-length byte of 0
            // is then written.
            if (paddingEndOffset < paddingOffset) {
                codeLocation = 1110;
                errorCode = -1;
                return false;
            }
            paddingLength = paddingEndOffset - paddingOffset;
            // the padding length is written as a single byte
            if (255 < paddingLength) {
                codeLocation = 1120;
                errorCode = -1;
                return false;
            }
        }

        int prioritySize = priority ? 5 : 0;
        int payloadLen = endOffset - offset;
        int padLengthSize = padded ? 1 : 0;
        // Padded with 10 padding bytes, priority on and a 20-byte block gives 1 + 5 + 20 + 10 =
        // 36.
        int totalPayload = padLengthSize + prioritySize + payloadLen + paddingLength;
        int outFlags = 0;
        if (endStream) outFlags |= Flags.END_STREAM;
        if (endHeaders) outFlags |= Flags.END_HEADERS;
        if (priority) outFlags |= Flags.PRIORITY;
        if (padded) outFlags |= Flags.PADDED;

        if (!writeHeader(output, totalPayload, Codes.HEADERS, outFlags, streamId)) return false;

        // This check runs after writeHeader, so it measures only the space left for the frame
        // body.
        if (output.remaining() < totalPayload) {
            codeLocation = 1130;
            errorCode = -3;
            return false;
        }

        if (padded) {
            output.put((byte) paddingLength);
        }
        if (priority) {
            int dependency = streamDependency;
            if (exclusive) {
                // The exclusive bit takes the top bit of the 4-byte big-endian dependency field;
                // weight is written as its low byte only.
                dependency |= 0x80000000;
            }
            output.put((byte) ((dependency >>> 24) & 0xFF));
            output.put((byte) ((dependency >>> 16) & 0xFF));
            output.put((byte) ((dependency >>> 8) & 0xFF));
            output.put((byte) (dependency & 0xFF));
            output.put((byte) (weight & 0xFF));
        }

        output.put(payload, offset, payloadLen);
        if (padded) {
            output.put(padding, paddingOffset, paddingLength);
        }
        return true;
    }

    @Override
    public boolean write(java.nio.ByteBuffer output, boolean endHeaders, boolean endStream, int streamId, byte[] payload,
            int offset, int endOffset) {
        // The -1 values are never read, because priority and padded are false and both their
        // checks and their writes are skipped.
        return write(output, endHeaders, endStream, false, false, streamId, false, -1, -1, payload, offset, endOffset, null, -1, -1);
    }

}
