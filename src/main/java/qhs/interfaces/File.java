/*
 * Readable file with size, modification time, seek and read into a ByteBuffer, plus a sendFile
 * transfer to a SocketChannel that supportSendFile reports as available or not.
 */
package qhs.interfaces;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface File
{
	long size();

	long lastModified();

	void seek(long pos);

	int read(ByteBuffer buffer);

	boolean supportSendFile();

	long sendFile(long position, long length, SocketChannel channel);

	void close();

	boolean isClosed();
}
