/*
 * Wraps another HTTPRequest and passes each call straight to it, with arguments and results
 * unchanged. It takes no lock, so any thread safety comes from the wrapped request alone.
 */
package qhs.impl.outer;

import qhs.interfaces.MFormDataListener;
import qhs.interfaces.RequestHeader;
import qhs.interfaces.RequestURI;
import qhs.interfaces.UFormDataListener;

public class HTTPRequest implements qhs.interfaces.HTTPRequest{

    private final qhs.interfaces.HTTPRequest inner;

    public HTTPRequest( qhs.interfaces.HTTPRequest inner ){
        this.inner = inner;
    }

    @Override
    public boolean isGET() {
        return this.inner.isGET();
    }

    @Override
    public boolean isPOST() {
        return this.inner.isPOST();
    }

    @Override
	public RequestURI getRequestURI() {
		return this.inner.getRequestURI();
	}

	@Override
	public int getHeaderCount() {
		return this.inner.getHeaderCount();
	}

	@Override
	public RequestHeader getHeader( int index ) {
		return this.inner.getHeader( index );
	}

	@Override
	public int getPayloadBodyLength() {
		return this.inner.getPayloadBodyLength();
	}

	@Override
	public int getPayloadBody( byte[] dist ) {
		return this.inner.getPayloadBody( dist );
	}

	@Override
	public byte[] getPayloadBody() {
		return this.inner.getPayloadBody();
	}

	@Override
	public void parsePayloadBody( UFormDataListener listener , byte[] buffTemp , char[] charBuffTemp ) throws Exception {
		this.inner.parsePayloadBody( listener , buffTemp , charBuffTemp );
	}

	@Override
	public void parsePayloadBody( MFormDataListener listener , byte[] buffTemp ) throws Exception {
		this.inner.parsePayloadBody( listener , buffTemp );
	}

}
