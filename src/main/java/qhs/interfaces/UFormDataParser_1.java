/*
 * Parses form fields from a body byte array, passing names and values to a UFormDataListener
 * through a caller char buffer, and returns an int code from ParsingResults. The field count,
 * field names by index and an error message can also be read.
 */
package qhs.interfaces;

public interface UFormDataParser_1
{
	/**
	 * Zero is success; each failure is a distinct negative multiple of ten from -10 to -80.
	 */
	abstract class ParsingResults
	{
		public static final int OK = 0;
		public static final int INVALID_NAME = -10;
		public static final int INVALID_VALUE = -20;
		public static final int INVALID_ENCODING = -30;
		public static final int NAME_TOO_LONG = -40;
		public static final int VALUE_TOO_LONG = -50;
		public static final int INVALID_BODY = -60;
		public static final int BODY_TOO_LONG = -70;
		public static final int STREAM_ERROR = -80;
	}

	int getFieldCount();

	String getFieldName(int index);

	String getErrorMessage();

	int parseFields(byte[] body, int separator, int bodyBufferLength, UFormDataListener listener, char[] buffer) throws Exception;
}
