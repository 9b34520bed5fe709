/*
 * Wraps another Connection and forwards every call to it, returning its results unchanged. Every
 * method is synchronized on the wrapper, so calls made through one wrapper instance run one at a
 * time. Code that reaches the wrapped object directly, or through a second wrapper, does not take
 * this lock.
 */
package qhs.impl.outer;

import qhs.interfaces.ConnListener;

public class Connection implements qhs.interfaces.Connection{
    /**
     * Holds all connection state, since the wrapper keeps none of its own. Listeners, the user
     * object and request counters changed here are therefore seen by anyone holding the same
     * wrapped object.
     */
    private final qhs.interfaces.Connection inner;

    public Connection( qhs.interfaces.Connection inner ){
		this.inner=inner;
	}

	@Override
	public synchronized char[] getServerAddress() {
		return this.inner.getServerAddress();
	}

	@Override
	public synchronized int getServerPort() {
		return this.inner.getServerPort();
	}

	@Override
	public synchronized char[] getClientAddress() {
		return this.inner.getClientAddress();
	}

	@Override
	public synchronized void close() {
		this.inner.close();
	}

	@Override
	public synchronized boolean isClosed() {
		return this.inner.isClosed();
	}

	@Override
	public synchronized int getRequestedTimes() {
		return this.inner.getRequestedTimes();
	}

	@Override
	public synchronized int getRequestMaxTimes() {
		return this.inner.getRequestMaxTimes();
	}

	@Override
	public synchronized void incRequestMaxTimes( int inc ) {
		this.inner.incRequestMaxTimes(inc);
	}

	@Override
	public synchronized void addListener(ConnListener listener) {
		this.inner.addListener(listener);
	}

	@Override
	public synchronized void removeListener( ConnListener listener ) {
		this.inner.removeListener( listener );
	}

	@Override
	public synchronized ConnListener[] getListeners() {
		return this.inner.getListeners();
	}

	@Override
	public synchronized qhs.interfaces.WebSocketStream[] getWebSocketStreams() {
		return this.inner.getWebSocketStreams();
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
