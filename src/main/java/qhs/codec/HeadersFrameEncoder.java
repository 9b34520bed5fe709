package qhs.codec;

import java.nio.ByteBuffer;

import app.core.FrameEncoder;

public class HeadersFrameEncoder extends PacketBase implements FrameEncoder {
    @Override
    public boolean encodeChunk(java.nio.ByteBuffer output, boolean littleEndian, boolean checksum, boolean includeMeta, boolean includePrefix,
            int flags, boolean unused, int reserved1, int reserved2, byte[] payload, int offset, int endOffset,
            byte[] prefix, int prefixOffset, int prefixEndOffset) {
        errorCode = 0;
        resetState();
        if (offset < 0) {
            codeLocation = 1010;
            errorCode = -1;
            return false;
        }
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

        int prefixLen = 0;
        if (includePrefix) {
            if (prefix == null) {
                codeLocation = 1060;
                errorCode = -1;
                return false;
            }
            if (prefixOffset < 0) {
                codeLocation = 1070;
                errorCode = -1;
                return false;
            }
            if (prefixOffset >= prefix.length) {
                codeLocation = 1080;
                errorCode = -1;
                return false;
            }
            if (prefixEndOffset < 0) {
                codeLocation = 1090;
                errorCode = -1;
                return false;
            }
            if (prefixEndOffset > prefix.length) {
                codeLocation = 1100;
                errorCode = -1;
                return false;
            }
            if (prefixEndOffset < prefixOffset) {
                codeLocation = 1110;
                errorCode = -1;
                return false;
            }
            prefixLen = prefixEndOffset - prefixOffset;
            // the prefix length is written as a single byte
            if (255 < prefixLen) {
                codeLocation = 1120;
                errorCode = -1;
                return false;
            }
        }

        int headerSize = includeMeta ? 5 : 0;
        int payloadLen = endOffset - offset;
        int prefixSize = includePrefix ? 1 : 0;
        int totalPayload = prefixSize + headerSize + payloadLen + prefixLen;
        int outFlags = 0;
        if (checksum) outFlags |= Flags.END_STREAM;
        if (littleEndian) outFlags |= Flags.END_HEADERS;
        if (includeMeta) outFlags |= Flags.PRIORITY;
        if (includePrefix) outFlags |= Flags.PADDED;

        if (!writeHeader(output, totalPayload, Codes.HEADERS, outFlags, flags)) return false;

        if (output.remaining() < totalPayload) {
            codeLocation = 1130;
            errorCode = -3;
            return false;
        }

        if (includePrefix) {
            output.put((byte) prefixLen);
        }
        if (includeMeta) {
            int metaValue = reserved1;
            if (unused) {
                metaValue |= 0x80000000;
            }
            output.put((byte) ((metaValue >>> 24) & 0xFF));
            output.put((byte) ((metaValue >>> 16) & 0xFF));
            output.put((byte) ((metaValue >>> 8) & 0xFF));
            output.put((byte) (metaValue & 0xFF));
            output.put((byte) (reserved2 & 0xFF));
        }

        output.put(payload, offset, payloadLen);
        if (includePrefix) {
            output.put(prefix, prefixOffset, prefixLen);
        }
        return true;
    }

    @Override
    public boolean encode(java.nio.ByteBuffer output, boolean littleEndian, boolean checksum, int flags, byte[] payload,
            int offset, int endOffset) {
        return encodeChunk(output, littleEndian, checksum, false, false, flags, false, -1, -1, payload, offset, endOffset, null, -1, -1);
    }

}
