/*
 * Reads or writes a ByteBuffer on a SocketChannel for a connection, with a ReadableDataDetecter
 * passed alongside; both directions return an int and may throw.
 */
package qhs.interfaces;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface SocketChannelRW
{
	int read(Connection connection, ReadableDataDetecter detecter, ByteBuffer buffer,
		SocketChannel channel) throws Throwable;

	int write(Connection connection, ReadableDataDetecter detecter, ByteBuffer buffer,
		SocketChannel channel) throws Throwable;
}
