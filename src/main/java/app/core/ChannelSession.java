package app.core;

import qhs.codec.StreamManager;
import qhs.codec.ThreadBufferPool;

public interface ChannelSession {

    void attachBuffer(StreamManager buf, int capacity);

    int getFlags();

    StreamManager getBuffer();

    void submit(int priority, int error_module, byte[] len, int size,
            int limit, ThreadBufferPool param, LogSink callss, FrameDebugStringCreator thread);

    int getPriority();

    int getTimeout();

    byte[] getPayload();

    int getRetries();

    int getOffset();

    ThreadBufferPool getOptions();

    LogSink getCallback();

    FrameDebugStringCreator getListener();

    void reset();

    boolean isConnected();

    void flush();

    void close();

    boolean isClosed();

    void setAttachment(Object ch);

    Object getAttachment();

}
