package qhs.interfaces;

import app.core.ExtendedHeader;

public interface ResponseHeader_content_type extends ExtendedHeader
{
	/**
	 * Sets value of the header.
	 * @param value value of the header
	 * @param offset offset of the value
	 * @param length length of the value
	 */
	void setValue(char[] value, int offset, int length);

	/**
	 * Checks whether value of the header is set.
	 * @return true, if value of the header is set; otherwise, false
	 */
	boolean isValueSet();
}
