package app.core;

import java.nio.ByteBuffer;

import qhs.interfaces.Socket;

public interface GoawayFrameSender {
    /**
     * log and formatter are the debug sink and the text formatter used for this frame.
     */
    void send(int lastStreamId, int errorCode, Socket socket, ByteBuffer buffer, LogSink log, FrameDebugStringCreator formatter);
}
