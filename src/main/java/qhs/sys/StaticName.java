/*
 * Maps HPACK static table indices 1 to 61 to header names and values, and finds an index from a
 * name and value. The static block stores in each constant the lowest index whose entry carries
 * that name. This lets indexOf start at that index and scan forward over the run of entries that
 * share the name.
 */
package qhs.sys;

/**
 * HPACK静态表（RFC 7541 附录A）中的头部名称。<br>
 * 常量名为把'-'换成'_'、去掉伪头部的':'后的名称。
 */
public enum StaticName {
	authority(":authority"),
	method(":method"),
	path(":path"),
	scheme(":scheme"),
	status(":status"),
	accept_charset("accept-charset"),
	accept_encoding("accept-encoding"),
	accept_language("accept-language"),
	accept_ranges("accept-ranges"),
	accept("accept"),
	access_control_allow_origin("access-control-allow-origin"),
	age("age"),
	allow("allow"),
	authorization("authorization"),
	cache_control("cache-control"),
	content_disposition("content-disposition"),
	content_encoding("content-encoding"),
	content_language("content-language"),
	content_length("content-length"),
	content_location("content-location"),
	content_range("content-range"),
	content_type("content-type"),
	cookie("cookie"),
	date("date"),
	etag("etag"),
	expect("expect"),
	expires("expires"),
	from("from"),
	host("host"),
	if_match("if-match"),
	if_modified_since("if-modified-since"),
	if_none_match("if-none-match"),
	if_range("if-range"),
	if_unmodified_since("if-unmodified-since"),
	last_modified("last-modified"),
	link("link"),
	location("location"),
	max_forwards("max-forwards"),
	proxy_authenticate("proxy-authenticate"),
	proxy_authorization("proxy-authorization"),
	range("range"),
	referer("referer"),
	refresh("refresh"),
	retry_after("retry-after"),
	server("server"),
	set_cookie("set-cookie"),
	strict_transport_security("strict-transport-security"),
	transfer_encoding("transfer-encoding"),
	user_agent("user-agent"),
	vary("vary"),
	via("via"),
	www_authenticate("www-authenticate");

	/**
	 * 静态表的条目数。
	 */
	public static final int TABLE_SIZE = 61;

	// 静态表各条目（下标1～61）的名称。
	private static final StaticName[] TABLE_NAMES = {
		null, authority, method, method, path, path, scheme, scheme,
		status, status, status, status, status, status, status,
		accept_charset, accept_encoding, accept_language, accept_ranges, accept,
		access_control_allow_origin, age, allow, authorization, cache_control,
		content_disposition, content_encoding, content_language, content_length,
		content_location, content_range, content_type, cookie, date, etag, expect,
		expires, from, host, if_match, if_modified_since, if_none_match, if_range,
		if_unmodified_since, last_modified, link, location, max_forwards,
		proxy_authenticate, proxy_authorization, range, referer, refresh,
		retry_after, server, set_cookie, strict_transport_security,
		transfer_encoding, user_agent, vary, via, www_authenticate
	};

	// 静态表各条目的值；下标16以后的值都为空。
	private static final String[] TABLE_VALUES = {
		null, "", "GET", "POST", "/", "/index.html", "http", "https",
		"200", "204", "206", "304", "400", "404", "500", "", "gzip, deflate"
	};

	static {
		// 逆序设置，使每个名称留下最小的下标
		for (int i = TABLE_SIZE; i > 0; i--) {
			// Walking from 61 down to 1 lets a name repeated at several indices end up holding the
			// smaller one. For example, method appears at 2 and 3 and keeps 2.
			TABLE_NAMES[i].index = i;
		}
	}

	private final String name;
	/**
	 * Lowest static table index for this name, set only by the static block.
	 */
	private int index;

	private StaticName(String name) {
		this.name = name;
	}

	/**
	 * 取得HTTP/2中的名称（如"cache-control"、":status"）。
	 * @return 名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 取得该名称在静态表中的（最小）下标。
	 * @return 下标（1～61）
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * 取得静态表条目的名称。
	 * @param index 下标（1～61）
	 * @return 名称
	 */
	public static StaticName of(int index) {
		// Index 0 gives null, and an index outside 0 to 61 throws ArrayIndexOutOfBoundsException.
		return TABLE_NAMES[index];
	}

	/**
	 * 取得静态表条目的值。
	 * @param index 下标（1～61）
	 * @return 值
	 */
	public static String getValue(int index) {
		// Indices past the end of TABLE_VALUES yield the empty string, so entries 17 to 61 need no
		// stored value; index 0 yields null.
		return index < TABLE_VALUES.length ? TABLE_VALUES[index] : "";
	}

	/**
	 * 查找名称与值都一致的静态表条目。
	 * @param name 名称
	 * @param value 值
	 * @return 下标；没有时为0
	 */
	public static int indexOf(StaticName name, String value) {
		// Entries with the same name sit next to each other, so the scan stops at the first
		// different name. The bound check comes first, so www_authenticate at 61 never reads index
		// 62. For status with "404", it tries 8 through 12 and returns 13.
		for (int i = name.index; i <= TABLE_SIZE && TABLE_NAMES[i] == name; i++) {
			if (getValue(i).equals(value)) {
				return i;
			}
		}
		// A value outside the run ends here; for example, path with "/a" checks 4 and 5 and stops
		// at 6.
		return 0;
	}
}
