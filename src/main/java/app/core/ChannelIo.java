/*
 * Declares paired read and write operations over a byte buffer and a socket channel, each
 * returning an int.
 */
package app.core;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface ChannelIo {
    int readData(ClientChannel ctx, ByteBuffer buf, SocketChannel ch) throws Throwable;

    int writeData(ClientChannel ctx, ByteBuffer buf, SocketChannel ch) throws Throwable;
}
