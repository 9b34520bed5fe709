package app.core;

import java.nio.ByteBuffer;

/**
 * http2 RST_STREAM帧写入器。
 */
public interface RstStreamFrameWriter {
    /**
     * errorCode is the http2 error code that the frame carries.
     */
    boolean write(ByteBuffer buffer, int streamId, int errorCode);
}
