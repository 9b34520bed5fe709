package app.core;

import java.nio.ByteBuffer;

public interface PushPromiseFrameWriter {
    boolean write(ByteBuffer output, boolean endHeaders, boolean padded, int streamId, int promisedStreamId, byte[] block, int offset, int end, byte[] padding, int paddingOffset, int paddingEnd);

    /**
     * This form has no padding parameters.
     */
    boolean write(ByteBuffer output, boolean endHeaders, int streamId, int promisedStreamId, byte[] block, int offset, int end);
}
