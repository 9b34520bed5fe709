package app.core;

import java.nio.ByteBuffer;

public interface FrameReader {

    boolean readFrame(ByteBuffer dest, boolean endStream, byte[] value, int offset);
}
