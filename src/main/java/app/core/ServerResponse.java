/*
 * Extends HTTPResponse with a ResponseLogger sink, file sending over a ClientChannel, chunked body
 * writes, buffer flushing, and closed, keep-alive and completion state.
 */
package app.core;

import java.nio.ByteBuffer;

import qhs.interfaces.HTTPResponse;

/**
 * Server-side response component.
 */
public interface ServerResponse extends HTTPResponse {
    void setSink(ResponseLogger p0);

    ResponseLogger getSink();

    void sendFile(ClientChannel ch, DynamicTableState z, TableSizeUpdate lock, int offset, int length);

    /**
     * Each of setChunked, writeBody and flushBuffer declares Exception, so callers must handle
     * failures.
     */
    void setChunked(boolean b) throws Exception;

    void writeBody(ByteBuffer data) throws Exception;

    void flushBuffer() throws Exception;

    boolean isClosed();

    boolean isKeepAlive();

    void setCompleted(boolean completed);
}
