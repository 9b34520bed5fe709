package app.core;

import qhs.codec.ThreadBufferPool;
import qhs.interfaces.WebSocketStream;

public interface WebSocketSession extends WebSocketStream {
    void writeMessage(int opcode, int offset, byte[] src, int limit, int bufferSize, ThreadBufferPool pool, LogSink log, FrameDebugStringCreator facade);

    void ping();

    void pong();

    boolean isHandshakeDone();
}
