package app.core;

import java.nio.ByteBuffer;

/**
 * http2 WINDOW_UPDATE帧写入器。
 */
public interface WindowUpdateFrameWriter {
    /**
     * increment is the window size increment, which http2 requires to be a positive 31-bit value.
     */
    boolean write(ByteBuffer buffer, int streamId, int increment);
}
