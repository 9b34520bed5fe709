package app.core;

import java.nio.ByteBuffer;

public interface PingFrameWriter {

    /**
     * The opaque data is read from value starting at offset. ack marks the frame as a reply.
     */
    boolean write(ByteBuffer output, boolean ack, byte[] value, int offset);
}
