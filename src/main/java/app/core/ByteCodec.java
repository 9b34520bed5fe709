package app.core;

import java.nio.ByteBuffer;

/**
 * http2 DATA帧写入器。
 */
public interface ByteCodec {
    boolean decodeFrame(ByteBuffer output, boolean endStream, boolean padded, int streamId, byte[] body,
            int bodyOffset, int bodyEnd, byte[] padding, int paddingOffset, int paddingEnd);

    boolean decodeChunk(ByteBuffer output, boolean endStream, int streamId, byte[] body, int bodyOffset, int bodyEnd);

    boolean skipChunk(ByteBuffer output, boolean endStream, int streamId);

    boolean checkHeader(ByteBuffer output, int streamId);

    boolean readFlag(ByteBuffer output, boolean endStream, int streamId, int length);
}
