/*
 * Extends WebSocketStream with frame submission from a byte array range, plus a frame-ready flag
 * that can be set, cleared and queried.
 */
package app.core;

import qhs.codec.ThreadBufferPool;
import qhs.interfaces.WebSocketStream;

public interface WebSocketSession extends WebSocketStream {
    void submit(int opcode, int payloadStart, byte[] frameBytes, int payloadEnd, int payloadLength, ThreadBufferPool writeBuffer, LogSink logSink, FrameDebugStringCreator formatter);

    void markFrameReady();

    void clearFrameReady();

    boolean isFrameReady();
}
