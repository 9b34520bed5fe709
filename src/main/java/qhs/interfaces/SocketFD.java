/*
 * Defines a TCP connection addressed by a raw file descriptor, with endpoint addresses, options,
 * and direct-buffer I/O.
 */
package qhs.interfaces;

import java.nio.ByteBuffer;

public interface SocketFD
{
    int getFD();
    
    String getLocalAddress();
    
    int getLocalPort();
    
    String getRemoteAddress();
    
    int getRemotePort();
    
    /**
     * Both read and write take a ByteBuffer that, by its parameter name, is expected to be a
     * direct buffer.
     */
    int read(ByteBuffer directByteBuffer);
    
    int write(ByteBuffer directByteBuffer);
    
    boolean getTCP_NODELAY();
    
    void setTCP_NODELAY(boolean tcpNoDelay);
    
    boolean getBlocking();
    
    void setBlocking(boolean blocking);
    
    long getSO_SNDTIMEO();
    
    /**
     * Returns whether the send timeout was applied.
     */
    boolean setSO_SNDTIMEO(long sendTimeout);
    
    boolean isClosed();
    
    void close();
}
