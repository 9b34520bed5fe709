/*
 * Hook called with the thread context, connection and an ErrorReason; update takes a configuration
 * string and returns a string.
 */
package qhs.interfaces;

public interface ErrorResponseCreater
{
	void invoke(ThreadContext context, Connection connection, ErrorReason reason) throws Throwable;

	String update(String config) throws Throwable;
}
