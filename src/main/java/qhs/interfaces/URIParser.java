/*
 * Parses a URI from bytes into scheme, userinfo, host, port, path and query, and also lets each
 * part be set, cleared or edited, with getURI returning the whole URI. parse returns a boolean,
 * and getParsingResult and getParsingResultString give the outcome as a code from ParsingResults.
 * Part getters take a decode flag and come as length, array and copy-into-buffer forms; most
 * setters take an encoded flag and return a boolean. Length limits are named by ConfigNames and
 * read back through getConfig.
 */
package qhs.interfaces;

public interface URIParser
{
	/**
	 * Keys for getConfig; path and query have both minimum and maximum length settings, while
	 * scheme, userinfo and host have only a maximum.
	 */
	final class ConfigNames
	{
		public static final String SCHEME_COMPONENT_MAX_LENGTH = "SchemeComponentMaxLength";
		public static final String USERINFO_COMPONENT_MAX_LENGTH = "UserinfoComponentMaxLength";
		public static final String HOST_COMPONENT_MAX_LENGTH = "HostComponentMaxLength";
		public static final String PATH_COMPONENT_MIN_LENGTH = "PathComponentMinLength";
		public static final String PATH_COMPONENT_MAX_LENGTH = "PathComponentMaxLength";
		public static final String QUERY_COMPONENT_MIN_LENGTH = "QueryComponentMinLength";
		public static final String QUERY_COMPONENT_MAX_LENGTH = "QueryComponentMaxLength";
	}

	/**
	 * Zero means success; each failure is a distinct negative multiple of ten from -10 to -190,
	 * with the general URI and percent-encoding codes first and then codes grouped by component in
	 * URI order: scheme, userinfo, host (IPv4, IPv6, regname), port, path, query.
	 */
	final class ParsingResults
	{
		public static final int OK = 0;
		public static final int INVALID_URI = -10;
		public static final int INVALID_PCTENCODED_COMPONENT = -20;
		public static final int INVALID_SCHEME_COMPONENT_START_CHAR = -30;
		public static final int INVALID_SCHEME_COMPONENT_CHAR = -40;
		public static final int SCHEME_COMPONENT_TOO_LONG = -50;
		public static final int INVALID_USERINFO_COMPONENT_CHAR = -60;
		public static final int USERINFO_COMPONENT_TOO_LONG = -70;
		public static final int INVALID_IPV4ADDRESS_COMPONENT = -80;
		public static final int INVALID_IPV6ADDRESS_COMPONENT = -90;
		public static final int INVALID_REGNAME_COMPONENT_CHAR = -100;
		public static final int REGNAME_COMPONENT_TOO_LONG = -110;
		public static final int INVALID_PORT_COMPONENT_CHAR = -120;
		public static final int PORT_COMPONENT_TOO_LARGE = -130;
		public static final int PORT_COMPONENT_TOO_LONG = -140;
		public static final int PATH_COMPONENT_START_CHAR_IS_NOT_SLASH = -150;
		public static final int INVALID_PATH_COMPONENT_CHAR = -160;
		public static final int PATH_COMPONENT_TOO_LONG = -170;
		public static final int INVALID_QUERY_COMPONENT_CHAR = -180;
		public static final int QUERY_COMPONENT_TOO_LONG = -190;
	}

	String getConfig(String name);

	int getSchemeLength();

	byte[] getScheme();

	int getScheme(byte[] buffer);

	boolean setScheme(byte[] buffer);

	void clearScheme();

	int getUserinfoLength(boolean decode);

	byte[] getUserinfo(boolean decode);

	int getUserinfo(boolean decode, byte[] buffer, int offset);

	boolean setUserinfo(boolean encoded, byte[] buffer);

	void clearUserinfo();

	boolean setHost(boolean enabled, byte[] bytes);

	boolean setHost(byte[] bytes);

	boolean isIPv4Address();

	boolean isIPv6Address();

	boolean isRegname();

	int getHostLength(boolean decode);

	byte[] getHost(boolean decode);

	int getHost(boolean decode, byte[] buffer, int offset);

	void clearHost();

	int getPort();

	void setPort(int port);

	void clearPort();

	int getPathLength(boolean decode);

	int getPath(boolean decode, byte[] buffer, int offset);

	byte[] getPath(boolean decode);

	boolean setPath(boolean encoded, byte[] buffer, int length);

	boolean setPath(boolean encoded, byte[] buffer);

	void clearPath();

	int getPathMaxLength();

	/**
	 * Path helpers: equality, prefix and suffix tests, an index search from an offset returning an
	 * int, and replace, append, remove and insert edits.
	 */
	boolean pathEquals(byte[] path);

	boolean pathStartsWith(byte[] path);

	boolean pathEndsWith(byte[] path);

	int pathIndexOf(int offset, byte[] path);

	int pathReplace(int mode, byte[] oldPath, byte[] newPath);

	boolean pathAppend(byte[] path, int offset, int length);

	boolean pathRemove(int offset, int length);

	boolean pathInsert(int offset, byte[] path);

	int getQueryLength(boolean decode);

	int getQuery(boolean decode, byte[] buffer, int offset);

	byte[] getQuery(boolean decode);

	boolean setQuery(boolean encoded, byte[] buffer, int offset);

	boolean setQuery(boolean encoded, byte[] buffer);

	void clearQuery();

	int getQueryMaxLength();

	void parseQuery(UFormDataListener listener, char[] buffer) throws Exception;

	int getParsingResult();

	String getParsingResultString();

	/**
	 * Parses length bytes of uri starting at offset; the other overload takes only the array.
	 */
	boolean parse(byte[] uri, int offset, int length);

	boolean parse(byte[] uri);

	int getURILength();

	byte[] getURI();

	int getURI(byte[] buffer);
}
