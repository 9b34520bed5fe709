package qhs.codec;

import java.nio.ByteBuffer;

import app.core.BufferFactory;

/**
 * This class creates byte buffers.
 * 
 */
public class ByteBufferAllocator implements BufferFactory
{
    private final boolean direct;

    /**
     * The constructor initializes the instance.
     * 
     * @param   direct          The allocation type.
     */
    public ByteBufferAllocator(boolean direct)
    {
        this.direct = direct;
    }

    @Override
    public ByteBuffer allocateBuffer(int size)
    {

        // Direct buffers live outside the Java heap. In both cases a negative size throws
        // IllegalArgumentException and the new buffer starts zeroed.
        return this.direct ?
               ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
    }
}
