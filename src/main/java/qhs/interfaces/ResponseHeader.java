package qhs.interfaces;

import qhs.sys.StaticName;

public interface ResponseHeader
{
	/**
	 * Gets name of the header.
	 * @return name of the header
	 */
	String getName();

	/**
	 * Gets static name of the header.
	 * @return static name of the header
	 */
	StaticName getStaticName();

	/**
	 * Gets value of the header.
	 * @return value of the header
	 */
	String getValue();

	String getConfigValue();

	boolean getWriteType();
}
