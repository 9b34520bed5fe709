/*
 * Wraps another ThreadContext and forwards every call to it. Each method is synchronized on the
 * wrapper, so calls through one wrapper object run one at a time. The lock is held only for the
 * forwarded call, so the requests, responses, buffers and user objects it returns are used
 * afterwards without the lock.
 */
package qhs.impl.outer;

import qhs.sys.PushResult;

public class ThreadContext implements qhs.interfaces.ThreadContext{
    /**
     * Not checked for null; a null inner fails with NullPointerException on the first forwarded
     * call.
     */
    private final qhs.interfaces.ThreadContext inner;

    public ThreadContext( qhs.interfaces.ThreadContext inner ){
		this.inner=inner;
	}

	@Override
	public synchronized qhs.interfaces.HTTPRequest getRequest() {
		return this.inner.getRequest();
	}

	@Override
	public synchronized qhs.interfaces.HTTPResponse getResponse() {
		return this.inner.getResponse();
	}

	@Override
	public synchronized qhs.interfaces.HTTPResponse getPushedResponse() {
		return this.inner.getPushedResponse();
	}

	@Override
	public synchronized PushResult push( byte[] request ) {
		return this.inner.push( request );
	}

	@Override
	public synchronized boolean isPushing() {
		return this.inner.isPushing();
	}

	@Override
	public synchronized qhs.interfaces.ServerStatus getServerStatus() {
		return this.inner.getServerStatus();
	}

	@Override
	public synchronized byte[] getTempByteBuffer() {
		return this.inner.getTempByteBuffer();
	}

	@Override
	public synchronized char[] getTempCharBuffer() {
		return this.inner.getTempCharBuffer();
	}

	@Override
	public synchronized Object getUserObject() {
		return this.inner.getUserObject();
	}

	@Override
	public synchronized void setUserObject( Object userObject ) {
		this.inner.setUserObject( userObject );
	}

}
