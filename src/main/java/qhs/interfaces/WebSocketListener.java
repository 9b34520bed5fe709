/*
 * Callbacks passed to WebSocketStream.read: a detected frame size, text or binary payload with its
 * length, and close.
 */
package qhs.interfaces;

public interface WebSocketListener
{
	void detectedFrameSize(int size);

	void onText(byte[] payload, int length);

	void onBinary(byte[] payload, int length);

	void onClose();
}
