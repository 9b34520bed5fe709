package qhs.interfaces;

import app.core.ExtendedHeader;

public interface ResponseHeader_etag extends ExtendedHeader
{
	/**
	 * Sets value of the header.
	 */
	void setValue(long ino, long mtime);
}
