package app.core;

import java.nio.ByteBuffer;

public interface FrameDecoder {

    boolean decodeFrame(ByteBuffer dest, boolean endStream, int[] flags, int[] moreFlags);
}
