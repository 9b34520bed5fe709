package app.core;

import java.nio.ByteBuffer;

public interface HeadersFrameWriter {
    boolean write(ByteBuffer output, boolean endHeaders, boolean endStream, boolean priority, boolean padded, int streamId, boolean exclusive, int streamDependency, int weight, byte[] payload, int offset, int endOffset, byte[] padding, int paddingOffset, int paddingEndOffset);

    /**
     * This form has no priority or padding parameters.
     */
    boolean write(ByteBuffer output, boolean endHeaders, boolean endStream, int streamId, byte[] payload, int offset, int endOffset);
}
