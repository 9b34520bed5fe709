/*
 * Adapts a WebSocketSession to the WebSocketStream type: the same session is passed to the
 * superclass constructor and kept as delegate, and each WebSocketSession method here forwards its
 * arguments to it unchanged.
 */
package qhs.codec;

import app.core.LogSink;
import app.core.FrameDebugStringCreator;
import app.core.WebSocketSession;
import qhs.impl.outer.WebSocketStream;

public class FrameStreamWrapper extends WebSocketStream implements WebSocketSession{

	/**
	 * Receives all frame submissions and frame-ready flag changes, so the flag state lives in the
	 * wrapped session.
	 */
	private final WebSocketSession delegate;
	
	public FrameStreamWrapper(WebSocketSession delegate) {
		super(delegate);
		this.delegate = delegate;
	}
	
	@Override
	public void submit(int opcode, int payloadStart, byte[] frameBytes, int payloadEnd, int payloadLength,
			ThreadBufferPool writeBuffer, LogSink logSink, FrameDebugStringCreator formatter) {
		this.delegate.submit(opcode, payloadStart, frameBytes, payloadEnd, payloadLength, writeBuffer, logSink, formatter);
	}

	@Override
	public void markFrameReady() {
		this.delegate.markFrameReady();
	}

	@Override
	public void clearFrameReady() {
		this.delegate.clearFrameReady();
	}

	@Override
	public boolean isFrameReady() {
		return this.delegate.isFrameReady();
	}
	
}
