package qhs.interfaces;

import app.core.ExtendedHeader;

public interface ResponseHeader_location extends ExtendedHeader
{
	/**
	 * sets value of the header
	 * @param buffer buffer of the value
	 * @param offset offset of the value
	 * @param length length of the value
	 */
	void setValue(byte[] buffer, int offset, int length);
}
