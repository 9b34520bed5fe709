package qhs.interfaces;

import app.core.ExtendedHeader;

public interface ResponseHeader_date extends ExtendedHeader
{
	/**
	 * Sets value of the header.
	 * @param value value of the header
	 */
	void setValue(long value);
}
