package app.core;

import java.nio.ByteBuffer;

public interface FrameEncoder {
    boolean encodeChunk(ByteBuffer encodedFrame, boolean isLast, boolean invalid, boolean masked, boolean padding, int opcode, boolean extended, int maskOffset, int payloadLength, byte[] tmp, int tmpLen, int encodeState, byte[] outBuf, int outOffset, int outLen);

    boolean encode(ByteBuffer raw, boolean isFin, boolean maskedLength, int opcode, byte[] payload, int maskOffset, int payloadLength);
}
