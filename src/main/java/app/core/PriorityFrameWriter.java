package app.core;

import java.nio.ByteBuffer;

/**
 * http2 PRIORITY帧写入器。
 */
public interface PriorityFrameWriter {
    /**
     * exclusive is the top bit next to the 31-bit streamDependency.
     */
    boolean write(ByteBuffer buffer, int streamId, boolean exclusive, int streamDependency, int weight);
}
