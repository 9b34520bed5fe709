/*
 * Context passed to handlers: the request and response, a pushed response, push returning a
 * PushResult with an isPushing check, server status, temporary byte and char buffers, and a user
 * object.
 */
package qhs.interfaces;

import qhs.sys.PushResult;

public interface ThreadContext
{
	HTTPRequest getRequest();

	HTTPResponse getResponse();

	HTTPResponse getPushedResponse();

	PushResult push(byte[] request);

	boolean isPushing();

	ServerStatus getServerStatus();

	byte[] getTempByteBuffer();

	char[] getTempCharBuffer();

	Object getUserObject();

	void setUserObject(Object object);
}
