package app.core;

import java.nio.ByteBuffer;

/**
 * http2 DATA帧写入器。
 */
public interface DataFrameWriter {
    /**
     * The padded form spends one byte of the payload on the pad length, so padding can be at most
     * 255 bytes.
     */
    boolean write(ByteBuffer output, boolean endStream, boolean padded, int streamId, byte[] body,
            int bodyOffset, int bodyEnd, byte[] padding, int paddingOffset, int paddingEnd);

    boolean write(ByteBuffer output, boolean endStream, int streamId, byte[] body, int bodyOffset, int bodyEnd);

    boolean writeEmpty(ByteBuffer output, boolean endStream, int streamId);

    boolean writeEndStream(ByteBuffer output, int streamId);

    /**
     * Writes only the frame header. The caller must then put exactly length payload bytes.
     */
    boolean writeFrameHeader(ByteBuffer output, boolean endStream, int streamId, int length);
}
