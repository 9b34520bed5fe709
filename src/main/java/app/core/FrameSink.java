package app.core;

import java.nio.ByteBuffer;

public interface FrameSink {
    void writeFrame(int opcode, int flags, ClientChannel ch, ByteBuffer target, LogSink log, StringFormatter facade);
}
