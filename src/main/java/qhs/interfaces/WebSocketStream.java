/*
 * One WebSocket stream on a Connection with an int identifier; read reports to a WebSocketListener
 * using a caller payload area, writeText and writeBinary send a whole array or a slice, and each
 * stream has close, isClosed and its own user object.
 */
package qhs.interfaces;

public interface WebSocketStream
{
	Connection getConnection();

	int getStreamIdentifier();

	void read(WebSocketListener listener, byte[] payloadArea) throws Throwable;

	void writeText(byte[] data, int offset, int length) throws Throwable;

	void writeText(byte[] data) throws Throwable;

	void writeBinary(byte[] data, int offset, int length) throws Throwable;

	void writeBinary(byte[] data) throws Throwable;

	void close();

	boolean isClosed();

	void setUserObject(Object object);

	Object getUserObject();
}
