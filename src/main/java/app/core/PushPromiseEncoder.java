package app.core;

import java.nio.ByteBuffer;

public interface PushPromiseEncoder {
    boolean decodeFrame(ByteBuffer decodedPayload, boolean masked, boolean invalidHeader, int rsv1, int rsv2, byte[] data, int maskOffset, int payloadLength, byte[] tmp, int tmpLen, int decodeState);

    boolean decodePing(ByteBuffer raw, boolean maskedLength, int status, int errorCode, byte[] output, int offset, int length);
}
