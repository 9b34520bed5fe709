/*
 * Parsed HTTP request: GET and POST checks, the RequestURI, headers by index, and the payload
 * body, which can be copied out, returned as an array, or parsed into UFormDataListener or
 * MFormDataListener callbacks.
 */
package qhs.interfaces;

public interface HTTPRequest
{
	boolean isGET();

	boolean isPOST();

	RequestURI getRequestURI();

	int getHeaderCount();

	RequestHeader getHeader(int index);

	int getPayloadBodyLength();

	int getPayloadBody(byte[] buffer);

	byte[] getPayloadBody();

	void parsePayloadBody(UFormDataListener listener, byte[] separator, char[] buffer) throws Exception;

	void parsePayloadBody(MFormDataListener listener, byte[] buffer) throws Exception;
}
