/*
 * Headers and body are parsed by separate calls, each taking a boundary byte array with its length
 * and an MFormDataListener and returning an int code from MFormDataResults. Header exposes a name
 * and an optional value as bytes, either as arrays or written into a caller buffer at an offset,
 * with their lengths.
 */
package qhs.interfaces;

public interface MFormDataParser
{
	interface Header
	{
		byte[] getName();

		int getName(byte[] buffer, int offset);

		int getNameLength();

		boolean hasValue();

		byte[] getValue();

		int getValue(byte[] buffer, int offset);

		int getValueLength();
	}

	/**
	 * Zero is success and each failure is a distinct negative code, spaced by ten from -1010 down
	 * to -1070.
	 */
	final class MFormDataResults
	{
		public static final int OK = 0;
		public static final int INVALID_HEADERS = -1010;
		public static final int INVALID_HEADER_NAME = -1020;
		public static final int INVALID_HEADER_VALUE = -1030;
		public static final int INVALID_BOUNDARY = -1040;
		public static final int INVALID_BODY = -1050;
		public static final int BODY_TOO_LONG = -1060;
		public static final int STREAM_ERROR = -1070;
	}

	int getHeaderCount();

	String getBoundary();

	int parseHeaders(byte[] headers, int headerCount, int delimiter,
		byte[] boundary, int boundaryLength, MFormDataListener listener,
		byte[] buffer);

	int parseBody(byte[] body, int offset, int length,
		byte[] boundary, int boundaryLength, MFormDataListener listener);
}
