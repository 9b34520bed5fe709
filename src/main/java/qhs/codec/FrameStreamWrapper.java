package qhs.codec;

import app.core.LogSink;
import app.core.FrameDebugStringCreator;
import app.core.WebSocketSession;
import qhs.impl.outer.WebSocketStream;

public class FrameStreamWrapper extends WebSocketStream implements WebSocketSession{

	private final WebSocketSession delegate;
	
	public FrameStreamWrapper(WebSocketSession delegate) {
		super(delegate);
		this.delegate = delegate;
	}
	
	@Override
	public void writeMessage(int opcode, int messageId, byte[] data, int offset, int length,
			ThreadBufferPool pool, LogSink logger, FrameDebugStringCreator predicate) {
		this.delegate.writeMessage(opcode, messageId, data, offset, length, pool, logger, predicate);
	}

	@Override
	public void ping() {
		this.delegate.ping();
	}

	@Override
	public void pong() {
		this.delegate.pong();
	}

	@Override
	public boolean isHandshakeDone() {
		return this.delegate.isHandshakeDone();
	}
	
}
