/*
 * Response under construction: a status code, an indexed header list that can be added to, deleted
 * from or cleared, and payload body bytes sent as a whole array or an offset and length slice.
 */
package qhs.interfaces;

public interface HTTPResponse
{
	void setStatusCode(int statusCode) throws Exception;

	int getStatusCode();

	int getHeaderCount();

	void addHeader(ResponseHeader header) throws Exception;

	ResponseHeader getHeader(int index);

	void deleteHeader(int index);

	void clearHeaders();

	void tryToSendPartOfPayloadBody(byte[] data, int offset, int length) throws Exception;

	void tryToSendPartOfPayloadBody(byte[] data) throws Exception;
}
