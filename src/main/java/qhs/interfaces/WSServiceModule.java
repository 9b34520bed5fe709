/*
 * WebSocket handler notified of a new stream through detectedNewStream and invoked for a stream
 * with a boolean result, plus update and clear hooks.
 */
package qhs.interfaces;

public interface WSServiceModule
{
	void detectedNewStream(ThreadContext context, Connection connection, WebSocketStream stream) throws Throwable;

	boolean invoke(ThreadContext context, Connection connection, WebSocketStream stream) throws Throwable;

	String update(String config) throws Throwable;

	void clear() throws Throwable;
}
