/*
 * Read-only accessors for a parsed request URI: scheme, userinfo, host with its kind (IPv4, IPv6
 * or regname), port, path, query and the whole URI. Most parts come as a length, a byte array and
 * a copy into a caller buffer, with a boolean choosing the encoded or lower-cased form. parseQuery
 * reports through a UFormDataListener, using the given char buffer.
 */
package qhs.interfaces;

public interface RequestURI
{
	int getSchemeLength();

	byte[] getScheme();

	int getScheme(byte[] buffer);

	int getUserinfoLength(boolean encoded);

	byte[] getUserinfo(boolean encoded);

	int getUserinfo(boolean encoded, byte[] buffer, int offset);

	boolean isIPv4Address();

	boolean isIPv6Address();

	boolean isRegname();

	int getHostLength(boolean lowerCase);

	byte[] getHost(boolean lowerCase);

	int getHost(boolean lowerCase, byte[] buffer, int offset);

	int getPort();

	int getPathLength(boolean encoded);

	int getPath(boolean encoded, byte[] buffer, int offset);

	byte[] getPath(boolean encoded);

	int getQueryLength(boolean encoded);

	int getQuery(boolean encoded, byte[] buffer, int offset);

	byte[] getQuery(boolean encoded);

	void parseQuery(UFormDataListener listener, char[] buffer) throws Exception;

	int getURILength();

	byte[] getURI();

	int getURI(byte[] buffer);
}
