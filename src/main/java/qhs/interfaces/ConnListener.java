/*
 * Callback whose closed method receives the Connection it was registered on through
 * Connection.addListener.
 */
package qhs.interfaces;

public interface ConnListener
{
	void closed(Connection conn);
}
