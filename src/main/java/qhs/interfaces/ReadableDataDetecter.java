/*
 * Single check on a SocketChannel given a long time value, answering with a boolean.
 */
package qhs.interfaces;

import java.nio.channels.SocketChannel;

public interface ReadableDataDetecter
{
	boolean detect(SocketChannel channel, long time);
}
