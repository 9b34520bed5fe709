/*
 * Wraps another WebSocketStream and forwards reads, writes, close and user-object calls to it
 * without locking, holding no state besides the wrapped stream.
 */
package qhs.impl.outer;

import qhs.interfaces.WebSocketListener;

public class WebSocketStream implements qhs.interfaces.WebSocketStream{
    private final qhs.interfaces.WebSocketStream inner;

    public WebSocketStream( qhs.interfaces.WebSocketStream inner ){
		this.inner=inner;
	}

	@Override
	public qhs.interfaces.Connection getConnection() {
		return this.inner.getConnection();
	}

	@Override
	public int getStreamIdentifier() {
		return this.inner.getStreamIdentifier();
	}

	@Override
	public void read( WebSocketListener listener , byte[] buff ) throws Throwable {
		this.inner.read( listener , buff );
	}

	@Override
	public void writeText( byte[] buff , int offset , int length ) throws Throwable {
		this.inner.writeText( buff , offset , length );
	}

	@Override
	public void writeText( byte[] buff ) throws Throwable {
		this.inner.writeText( buff );
	}

	@Override
	public void writeBinary( byte[] buff , int offset , int length ) throws Throwable {
		this.inner.writeBinary( buff , offset , length );
	}

	@Override
	public void writeBinary( byte[] buff ) throws Throwable {
		this.inner.writeBinary( buff );
	}

	@Override
	public void close() {
		this.inner.close();
	}

	@Override
	public boolean isClosed() {
		return this.inner.isClosed();
	}

	@Override
	public void setUserObject( Object userObject ) {
		this.inner.setUserObject( userObject );
	}

	@Override
	public Object getUserObject() {
		return this.inner.getUserObject();
	}

}
