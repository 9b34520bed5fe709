package app.core;

import java.nio.ByteBuffer;

public interface SettingsFrameWriter {

    /**
     * ids and values are parallel arrays. An http2 ACK frame carries no settings.
     */
    boolean write(ByteBuffer output, boolean ack, int[] ids, int[] values);
}
