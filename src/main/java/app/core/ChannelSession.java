/*
 * Declares a session that is attached to a stream manager and stream id, then receives one frame
 * through submit and exposes each submit argument through a matching getter.
 */
package app.core;

import qhs.codec.StreamManager;
import qhs.codec.ThreadBufferPool;

public interface ChannelSession {

    void attach(StreamManager streamManager, int streamId);

    int getFlags();

    StreamManager getStreamManager();

    /**
     * The frame arrives as one byte array, with payload start, end and length passed separately.
     */
    void submit(int opcode, int payloadStart, byte[] frameBytes, int payloadEnd,
            int payloadLength, ThreadBufferPool writeBuffer, LogSink logSink, FrameDebugStringCreator formatter);

    int getOpcode();

    int getPayloadStart();

    byte[] getPayload();

    int getPayloadEnd();

    int getPayloadLength();

    ThreadBufferPool getWriteBuffer();

    LogSink getLogSink();

    FrameDebugStringCreator getFormatter();

    void reset();

    boolean isReleased();

    /**
     * The frame-ready flag is set, cleared and queried by its own three methods, apart from
     * submit.
     */
    void markFrameReady();

    void clearFrameReady();

    boolean isFrameReady();

    void setAttachment(Object ch);

    Object getAttachment();

}
