/*
 * Wraps another HTTPResponse and forwards each status, header and body call to it, holding no
 * state and taking no lock of its own. Exceptions thrown by the wrapped response, such as from
 * setStatusCode or addHeader, pass out unchanged.
 */
package qhs.impl.outer;

import qhs.interfaces.ResponseHeader;

public class HTTPResponse implements qhs.interfaces.HTTPResponse{

    private final qhs.interfaces.HTTPResponse inner;

    public HTTPResponse( qhs.interfaces.HTTPResponse inner ){
        this.inner = inner;
    }

    @Override
    public void setStatusCode(int statusCode) throws Exception{
        this.inner.setStatusCode(statusCode);
    }

    @Override
    public int getStatusCode() {
        return this.inner.getStatusCode();
    }

	@Override
	public int getHeaderCount() {
		return this.inner.getHeaderCount();
	}

	@Override
	public void addHeader( ResponseHeader header ) throws Exception {
		this.inner.addHeader( header );
	}

	@Override
	public ResponseHeader getHeader( int index ) {
		return this.inner.getHeader( index );
	}

	@Override
	public void deleteHeader( int index ) {
		this.inner.deleteHeader( index );
	}

	@Override
	public void clearHeaders() {
		this.inner.clearHeaders();
	}

	@Override
	public void tryToSendPartOfPayloadBody( byte[] bytes , int offset , int count ) throws Exception {
		this.inner.tryToSendPartOfPayloadBody( bytes , offset , count );
	}

	@Override
	public void tryToSendPartOfPayloadBody( byte[] bytes ) throws Exception {
		this.inner.tryToSendPartOfPayloadBody( bytes );
	}

}
