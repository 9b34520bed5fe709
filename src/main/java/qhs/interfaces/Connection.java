/*
 * Describes one client connection: server and client addresses as char arrays with the server
 * port, a requested-times count against a maximum that incRequestMaxTimes raises, ConnListener
 * registration, its WebSocket streams and an attached user object.
 */
package qhs.interfaces;

public interface Connection
{
	char[] getServerAddress();

	int getServerPort();

	char[] getClientAddress();

	void close();

	boolean isClosed();

	int getRequestedTimes();

	int getRequestMaxTimes();

	void incRequestMaxTimes(int max);

	void addListener(ConnListener listener);

	void removeListener(ConnListener listener);

	ConnListener[] getListeners();

	WebSocketStream[] getWebSocketStreams();

	Object getUserObject();

	void setUserObject(Object object);
}
