/*
 * Implements WebSocketStream by forwarding each call to a WebSocketConnection gateway, always
 * passing the wrapped stream as the first argument so the gateway acts on that particular stream.
 * The adapter keeps no state of its own beyond the two references set at construction.
 */
package qhs.codec;

import app.core.WebSocketConnection;
import qhs.interfaces.Connection;
import qhs.interfaces.WebSocketListener;
import qhs.interfaces.WebSocketStream;

public class SessionStreamAdapter implements WebSocketStream{

	/**
	 * This is passed back to the gateway on every call and is never used directly by this adapter.
	 */
	private final WebSocketStream stream;
	private final WebSocketConnection gateway;
	
	public SessionStreamAdapter(WebSocketConnection gateway, WebSocketStream stream) {
		this.gateway = gateway;
		this.stream = stream;
	}
	
	@Override
	public Connection getConnection() {
		// The returned Connection comes from the gateway's upgrade of the wrapped stream, not from
		// the stream itself.
		return this.gateway.upgrade(this.stream);
	}

	@Override
	public int getStreamIdentifier() {
		return this.gateway.getFrameCount(this.stream);
	}

	@Override
	public void read(WebSocketListener listener, byte[] buffer) throws Throwable {
		this.gateway.onOpenFrame(this.stream, listener, buffer);
	}

	@Override
	public void writeText(byte[] buffer, int start, int end) throws Throwable {
		this.gateway.sendTextRange(this.stream, buffer, start, end);
	}

	@Override
	public void writeText(byte[] text) throws Throwable {
		this.gateway.sendPing(this.stream, text);
	}

	@Override
	public void writeBinary(byte[] buffer, int start, int end) throws Throwable {
		this.gateway.sendText(this.stream, buffer, start, end);
	}

	@Override
	public void writeBinary(byte[] data) throws Throwable {
		this.gateway.sendPong(this.stream, data);
	}

	@Override
	public void close() {
		this.gateway.closeStream(this.stream);
	}

	@Override
	public boolean isClosed() {
		return this.gateway.isStreamOpen(this.stream);
	}

	@Override
	public void setUserObject(Object attachment) {
		// The attachment is handed to the gateway for the wrapped stream, and getUserObject asks
		// the same gateway for it.
		this.gateway.setAttachment(this.stream, attachment);
	}

	@Override
	public Object getUserObject() {
		return this.gateway.getAttachment(this.stream);
	}

}
