package app.core;

import java.nio.ByteBuffer;

import qhs.interfaces.Socket;

public interface FrameSink {
    void writeFrame(int opcode, int flags, Socket ch, ByteBuffer target, LogSink log, StringFormatter facade);
}
