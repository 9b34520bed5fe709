/*
 * Parses, validates, edits and rebuilds URIs. Components are kept in their encoded form, and each
 * one is checked against CHAR_TABLE and its length limit. parse splits the input into scheme,
 * authority, path and query, and clears every component when any part is rejected. Setters encode
 * raw input when asked, validate it, and store it only on success, recording the outcome in
 * parsingResult. Path editing finds positions in the decoded path and maps them back to encoded
 * positions, so untouched text keeps its original encoding. buildURI joins the current components
 * when the whole URI is requested, and all public methods share one lock.
 */
package qhs.impl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import qhs.interfaces.UFormDataListener;
import qhs.interfaces.UFormDataParser;
import qhs.interfaces.URIParser;

/**
 * URIParser接口的实现类（RFC 3986）<br>
 * 接受两种形式：scheme ":" ["//" authority] path ["?" query]（核心以:scheme、:authority、:path拼成），
 * 以及不带scheme和authority的origin-form：absolute-path ["?" query]。fragment（"#"）不属于:path，视为无效字符。<br>
 * 各部件均按其在URI中的原样（percent-encoded形式）保存：<br>
 * - 取值方法的decode参数：true返回百分号解码后的字节，false返回URI中的原样字节；主机取值方法的参数：true返回小写形式。<br>
 * - 不存在的scheme、userinfo、host、query部件：byte[]取值返回null，长度取值返回0，缓冲区取值不复制任何字节；不存在的port为-1。<br>
 * - 缓冲区取值方法返回写入后的结束位置（offset + 复制的字节数），缓冲区为null或空间不足时返回-1。<br>
 * - 设置方法的encoded参数：true表示给定字节已是percent-encoded形式（需校验），false表示原始字节（由本类进行百分号编码）。
 *   setHost的布尔参数同样为encoded，setHost(bytes)等同于setHost(true, bytes)。<br>
 * - path的比较、查找与修改方法（pathEquals ... pathInsert）以解码后的path为准，其位置参数均为解码后的字节位置，
 *   给定的字节为原始字节；未被修改的部分保持原有编码。<br>
 * - 解析与各设置方法都会更新getParsingResult()的值；设置被拒绝时返回false，原部件不变。
 */
public class URIParserImpl implements URIParser {
	// 固定的部件长度限制（path与query的最大长度来自配置）
	public static final int SCHEME_MAX_LENGTH = 64;
	/**
	 * Fixed limits, reported through getConfig next to the configured path and query limits.
	 */
	public static final int USERINFO_MAX_LENGTH = 255;
	public static final int HOST_MAX_LENGTH = 255;
	public static final int PATH_MIN_LENGTH = 0;
	public static final int QUERY_MIN_LENGTH = 0;

	// pathReplace的mode参数
	public static final int REPLACE_FIRST = 0; // 只替换第一处
	public static final int REPLACE_ALL = 1;   // 替换全部

	// 字符类别（按位组合），见static块
	private static final int SCHEME = 1, USERINFO = 2, REGNAME = 4, PATH = 8, QUERY = 16;
	/**
	 * One bit set per ASCII byte. Bytes of 128 and above are negative in Java and are rejected by
	 * the c < 0 checks before this table is read.
	 */
	private static final byte[] CHAR_TABLE = new byte[128];
	static {
		for (int c = 0; c < 128; c++) {
			boolean alnum = ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || ('0' <= c && c <= '9');
			boolean common = alnum || "-._~!$&'()*+,;=".indexOf(c) >= 0; // unreserved、sub-delims
			// For example, ':' is allowed in userinfo, path and query but not in a reg-name. '@'
			// and '/' are allowed only in path and query, and '?' only in query. Scheme takes
			// letters, digits, '+', '-' and '.'. '%' and '#' belong to no class.
			CHAR_TABLE[c] = (byte) ((common ? USERINFO | REGNAME | PATH | QUERY : 0)
					| (c == ':' ? USERINFO | PATH | QUERY : 0)
					| (c == '@' || c == '/' ? PATH | QUERY : 0)
					| (c == '?' ? QUERY : 0)
					| (alnum || c == '+' || c == '-' || c == '.' ? SCHEME : 0));
		}
	}

	/**
	 * These limits come from the constructor. Every other limit is fixed.
	 */
	private final int pathMaxLength;
	private final int queryMaxLength;
	/**
	 * A single form parser is reused by parseQuery. The synchronized methods keep calls from
	 * overlapping on it.
	 */
	private final UFormDataParserImpl formDataParser = new UFormDataParserImpl();

	/**
	 * All components are held in encoded form, and null means absent. path is never null: an empty
	 * array is the empty path.
	 */
	private byte[] scheme = null;
	private byte[] userinfo = null;
	private byte[] host = null;
	private int port = -1;
	private byte[] path = new byte[0];
	private byte[] query = null;

	/**
	 * OK until a parse or setter fails. codeLocation keeps the location code of the most recent
	 * failure.
	 */
	private int parsingResult = ParsingResults.OK;
	private int codeLocation = 0;

	public URIParserImpl(int pathMaxLength, int queryMaxLength) {
		// Limits below 1 are rejected so that every path or query check has a positive bound.
		if (pathMaxLength < 1 || queryMaxLength < 1) {
			throw new IllegalArgumentException("URI的path与query的最大长度必须大于0：" + pathMaxLength + "，" + queryMaxLength);
		}
		this.pathMaxLength = pathMaxLength;
		this.queryMaxLength = queryMaxLength;
	}

	// 获取最近一次出错的位置，用于排查源码问题
	public synchronized int getCodeLocation() {
		return codeLocation;
	}

	@Override
	public synchronized String getConfig(String name) {
		// A null or unknown name gives null. Each known name gives its limit as a decimal string.
		if (name == null) {
			return null;
		}
		switch (name) {
		case ConfigNames.SCHEME_COMPONENT_MAX_LENGTH: return Integer.toString(SCHEME_MAX_LENGTH);
		case ConfigNames.USERINFO_COMPONENT_MAX_LENGTH: return Integer.toString(USERINFO_MAX_LENGTH);
		case ConfigNames.HOST_COMPONENT_MAX_LENGTH: return Integer.toString(HOST_MAX_LENGTH);
		case ConfigNames.PATH_COMPONENT_MIN_LENGTH: return Integer.toString(PATH_MIN_LENGTH);
		case ConfigNames.PATH_COMPONENT_MAX_LENGTH: return Integer.toString(pathMaxLength);
		case ConfigNames.QUERY_COMPONENT_MIN_LENGTH: return Integer.toString(QUERY_MIN_LENGTH);
		case ConfigNames.QUERY_COMPONENT_MAX_LENGTH: return Integer.toString(queryMaxLength);
		default: return null;
		}
	}

	// ---------------------------------------------------------------- 字符检查、编码与解码

	private static boolean isHex(int c) {
		// Non-ASCII bytes arrive as negative ints and fail, so only ASCII hex digits of either
		// case match.
		return Character.digit(c, 16) >= 0;
	}

	/**
	 * 检查[start, end)内的字节是否都属于mask类别或是合法的pct-encoded三字节
	 * @return OK，或INVALID_PCTENCODED_COMPONENT，或badCharResult
	 */
	private static int scan(byte[] b, int start, int end, int mask, int badCharResult) {
		// A '%' must be followed by two hex digits inside [start, end), and the scan resumes after
		// them. For example, "a%2" at the end of the range fails as an invalid pct-encoding. With
		// the SCHEME mask, '%' falls through to the table test, where it is a bad character.
		for (int i = start; i < end; i++) {
			int c = b[i];
			if (c == '%' && mask != SCHEME) {
				if (i + 2 >= end || !isHex(b[i + 1]) || !isHex(b[i + 2])) {
					return ParsingResults.INVALID_PCTENCODED_COMPONENT;
				}
				i += 2;
			} else if (c < 0 || (CHAR_TABLE[c] & mask) == 0) {
				return badCharResult;
			}
		}
		return ParsingResults.OK;
	}

	// 将原始字节百分号编码：属于mask类别的字节保持不变，其余字节（包括'%'）编码为"%XX"
	private static void encodeTo(ByteArrayOutputStream out, byte[] b, int offset, int length, int mask) {
		// Every byte outside the mask becomes three bytes. For example, a space becomes "%20", and
		// '%' itself becomes "%25" because it belongs to no class.
		for (int i = offset; i < offset + length; i++) {
			int c = b[i];
			if (c >= 0 && (CHAR_TABLE[c] & mask) != 0) {
				out.write(c);
			} else {
				out.write('%');
				// The high and low nibbles become uppercase hex digits. The mask on the high
				// nibble keeps negative bytes in range, so 0xE4 gives "%E4".
				out.write(Character.toUpperCase(Character.forDigit((c >> 4) & 0xf, 16)));
				out.write(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
	}

	private static byte[] encode(byte[] b, int offset, int length, int mask) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(length);
		encodeTo(out, b, offset, length, mask);
		return out.toByteArray();
	}

	// 百分号解码（b已经过校验）
	private static byte[] decode(byte[] b) {
		// The input has already been validated, so each '%' has two hex digits after it. The
		// output is never longer than the input and is trimmed to its real length. For example,
		// "/a%20b" decodes to "/a b".
		byte[] d = new byte[b.length];
		int n = 0;
		for (int i = 0; i < b.length; i++) {
			if (b[i] == '%') {
				d[n++] = (byte) (Character.digit(b[i + 1], 16) << 4 | Character.digit(b[i + 2], 16));
				i += 2;
			} else {
				d[n++] = b[i];
			}
		}
		return Arrays.copyOf(d, n);
	}

	// 解码后的位置decodedIndex在编码形式b中的对应位置
	private static int encodedIndex(byte[] b, int decodedIndex) {
		// Each decoded byte corresponds to one encoded byte, or three when it came from a '%'
		// triple. For example, in "/a%20b" decoded index 3 maps to encoded index 5, the 'b'.
		int i = 0;
		for (int d = 0; d < decodedIndex; d++) {
			i += (b[i] == '%') ? 3 : 1;
		}
		return i;
	}

	private static byte[] get(byte[] b, boolean decode) {
		// Both branches return a new array, so callers cannot change the stored component.
		return (b == null) ? null : (decode ? decode(b) : b.clone());
	}

	private static int length(byte[] b, boolean decode) {
		// For the decoded length, the whole component is decoded first.
		return (b == null) ? 0 : (decode ? decode(b).length : b.length);
	}

	/**
	 * 复制src到buffer的offset处
	 * @return 结束位置；buffer为null或空间不足时返回-1
	 */
	private static int copyTo(byte[] src, byte[] buffer, int offset) {
		// An absent component copies nothing and returns offset unchanged, even when buffer is
		// null. The -1 result applies only to components that are present.
		if (src == null) {
			return offset;
		}
		if (buffer == null || offset < 0 || offset + src.length > buffer.length) {
			return -1;
		}
		System.arraycopy(src, 0, buffer, offset, src.length);
		return offset + src.length;
	}

	private static byte[] lowerCase(byte[] b) {
		if (b == null) {
			return null;
		}
		// Only ASCII A-Z are changed, and the stored array is left untouched.
		byte[] r = b.clone();
		for (int i = 0; i < r.length; i++) {
			if ('A' <= r[i] && r[i] <= 'Z') {
				r[i] += 'a' - 'A';
			}
		}
		return r;
	}

	// 返回从i起首个属于stops的字节的位置，没有时返回end
	private static int until(byte[] b, int i, int end, String stops) {
		// Bytes are widened to int, so non-ASCII bytes never match a stop character.
		while (i < end && stops.indexOf(b[i]) < 0) {
			i++;
		}
		return i;
	}

	private static int indexOf(byte[] a, int from, byte[] s) {
		if (s == null || from < 0) {
			return -1;
		}
		// A simple scan from from. A null pattern or a negative from gives -1.
		for (int i = from; i + s.length <= a.length; i++) {
			if (Arrays.equals(a, i, i + s.length, s, 0, s.length)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Records the result and location, and returns false so callers can return the call directly.
	 */
	private boolean fail(int result, int location) {
		parsingResult = result;
		codeLocation = location;
		return false;
	}

	private boolean ok() {
		parsingResult = ParsingResults.OK;
		return true;
	}

	// 校验结果r不是OK时记录错误并返回true
	private boolean refused(int r, int location) {
		if (r == ParsingResults.OK) {
			parsingResult = r;
			return false;
		}
		fail(r, location);
		return true;
	}

	// ---------------------------------------------------------------- 部件校验（返回解析结果代码）

	private static int checkScheme(byte[] b) {
		// The first byte must be an ASCII letter before the length and other characters are
		// checked. So an empty scheme reports a bad start character, not a length error.
		if (b.length == 0 || !(('a' <= b[0] && b[0] <= 'z') || ('A' <= b[0] && b[0] <= 'Z'))) {
			return ParsingResults.INVALID_SCHEME_COMPONENT_START_CHAR;
		}
		if (b.length > SCHEME_MAX_LENGTH) {
			return ParsingResults.SCHEME_COMPONENT_TOO_LONG;
		}
		return scan(b, 0, b.length, SCHEME, ParsingResults.INVALID_SCHEME_COMPONENT_CHAR);
	}

	private static int checkUserinfo(byte[] b) {
		return (b.length > USERINFO_MAX_LENGTH) ? ParsingResults.USERINFO_COMPONENT_TOO_LONG
				: scan(b, 0, b.length, USERINFO, ParsingResults.INVALID_USERINFO_COMPONENT_CHAR);
	}

	// IPv4address = dec-octet "." dec-octet "." dec-octet "." dec-octet
	private static boolean isIPv4(byte[] b, int start, int end) {
		int i = start;
		for (int part = 0; part < 4; part++) {
			int j = i, v = 0;
			while (j < end && j - i < 3 && '0' <= b[j] && b[j] <= '9') {
				v = v * 10 + b[j++] - '0';
			}
			if (j == i || v > 255 || (j - i > 1 && b[i] == '0')) { // dec-octet不允许前导0
				return false;
			}
			if (part < 3) {
				if (j >= end || b[j] != '.') {
					return false;
				}
				j++;
			}
			i = j;
		}
		return i == end;
	}

	// IPv6address（RFC 3986 3.2.2），最多一个"::"，末尾可为IPv4address（占两组）；不支持IPvFuture与zone ID
	private static boolean isIPv6(byte[] b, int start, int end) {
		int groups = 0, i = start;
		boolean doubleColon = false;
		if (i < end && b[i] == ':') {
			if (i + 1 >= end || b[i + 1] != ':') {
				return false;
			}
			doubleColon = true;
			i += 2;
		}
		while (i < end) {
			int j = i;
			while (j < end && isHex(b[j])) {
				j++;
			}
			if (j < end && b[j] == '.') { // 末尾的IPv4address
				if (!isIPv4(b, i, end)) {
					return false;
				}
				groups += 2;
				break;
			}
			if (j == i || j - i > 4) {
				return false;
			}
			groups++;
			if (j == end) {
				break;
			}
			// After a ':' at least one more byte must follow, so "1:" fails. A second ':' marks
			// the single permitted "::", so "1::" passes.
			if (b[j++] != ':' || j == end) { // 不能以单个':'结尾
				return false;
			}
			if (b[j] == ':') {
				if (doubleColon) {
					return false;
				}
				doubleColon = true;
				j++;
			}
			i = j;
		}
		return doubleColon ? groups <= 7 : groups == 8;
	}

	private static boolean isIPv4Like(byte[] b) { // 只由数字和'.'组成且含有'.'的host按IPv4address校验
		boolean dot = false;
		for (byte c : b) {
			if (c == '.') {
				dot = true;
			} else if (c < '0' || c > '9') {
				return false;
			}
		}
		return dot;
	}

	private static int checkHost(byte[] b) {
		// Length is checked first. An empty host passes as an empty reg-name, and a leading '['
		// requires a bracketed IPv6 address.
		if (b.length > HOST_MAX_LENGTH) {
			return ParsingResults.REGNAME_COMPONENT_TOO_LONG;
		}
		if (b.length > 0 && b[0] == '[') {
			return (b.length > 2 && b[b.length - 1] == ']' && isIPv6(b, 1, b.length - 1))
					? ParsingResults.OK : ParsingResults.INVALID_IPV6ADDRESS_COMPONENT;
		}
		if (isIPv4Like(b)) {
			return isIPv4(b, 0, b.length) ? ParsingResults.OK : ParsingResults.INVALID_IPV4ADDRESS_COMPONENT;
		}
		return scan(b, 0, b.length, REGNAME, ParsingResults.INVALID_REGNAME_COMPONENT_CHAR);
	}

	private int checkPath(byte[] b) {
		// The length limit is checked before the first character. An empty path is allowed, and
		// any other path must start with '/'.
		return (b.length > pathMaxLength) ? ParsingResults.PATH_COMPONENT_TOO_LONG
				: (b.length > 0 && b[0] != '/') ? ParsingResults.PATH_COMPONENT_START_CHAR_IS_NOT_SLASH
				: scan(b, 0, b.length, PATH, ParsingResults.INVALID_PATH_COMPONENT_CHAR);
	}

	private int checkQuery(byte[] b) {
		return (b.length > queryMaxLength) ? ParsingResults.QUERY_COMPONENT_TOO_LONG
				: scan(b, 0, b.length, QUERY, ParsingResults.INVALID_QUERY_COMPONENT_CHAR);
	}

	// ---------------------------------------------------------------- 解析

	@Override
	public synchronized boolean parse(byte[] uri) {
		return parse(uri, 0, (uri == null) ? 0 : uri.length);
	}

	@Override
	public synchronized boolean parse(byte[] uri, int offset, int length) {
		// Old components are cleared before parsing and again on failure, so a rejected URI leaves
		// every component absent.
		clearComponents();
		if (parseComponents(uri, offset, length)) {
			return ok();
		}
		clearComponents(); // 解析失败时不保留任何部件
		return false;
	}

	private void clearComponents() {
		scheme = userinfo = host = query = null;
		path = new byte[0];
		port = -1;
	}

	private boolean parseComponents(byte[] uri, int offset, int length) {
		// An empty range is invalid, so a URI has at least one byte.
		if (uri == null || offset < 0 || length <= 0 || offset + length > uri.length) {
			return fail(ParsingResults.INVALID_URI, 1010);
		}
		int r, i = offset, end = offset + length;
		// A leading '/' means origin-form: no scheme and no authority. So "//h/x" is taken as the
		// path "//h/x", not as an authority.
		if (uri[i] != '/') { // 非origin-form：scheme ":" ["//" authority]
			// The scheme runs up to the first ':'. It is checked before the check that a ':' was
			// found.
			i = until(uri, i, end, ":");
			byte[] b = Arrays.copyOfRange(uri, offset, i);
			if ((r = checkScheme(b)) != ParsingResults.OK) {
				return fail(r, 1020);
			}
			// No ':' means INVALID_URI. Otherwise i moves past the ':'.
			if (i++ == end) {
				return fail(ParsingResults.INVALID_URI, 1030);
			}
			scheme = b;
			// An authority is parsed only when "//" follows the scheme, and it ends at the first
			// '/' or '?'. For example, "http:/a" has no authority and has path "/a".
			if (i + 1 < end && uri[i] == '/' && uri[i + 1] == '/') {
				int a = i + 2;
				i = until(uri, a, end, "/?");
				if (!parseAuthority(uri, a, i)) {
					return false;
				}
			}
		}
		int p = i;
		// The path runs to the first '?'. A byte after the scheme that is neither empty nor a '/'
		// makes the path check fail.
		i = until(uri, i, end, "?");
		byte[] b = Arrays.copyOfRange(uri, p, i);
		if ((r = checkPath(b)) != ParsingResults.OK) {
			return fail(r, 1040);
		}
		path = b;
		// A '?' with nothing after it stores an empty query, which is not the same as an absent
		// one. buildURI writes it back as a trailing '?'.
		if (i < end) {
			b = Arrays.copyOfRange(uri, i + 1, end);
			if ((r = checkQuery(b)) != ParsingResults.OK) {
				return fail(r, 1050);
			}
			query = b;
		}
		return true;
	}

	// authority = [ userinfo "@" ] host [ ":" port ]
	private boolean parseAuthority(byte[] uri, int start, int end) {
		// Userinfo is everything before the first '@' in the authority.
		int r, i = until(uri, start, end, "@");
		if (i < end) {
			byte[] b = Arrays.copyOfRange(uri, start, i);
			if ((r = checkUserinfo(b)) != ParsingResults.OK) {
				return fail(r, 2010);
			}
			userinfo = b;
			start = i + 1;
		}
		i = start;
		// A '[' makes the host run through the first ']'. Without a ']', the host runs to the end
		// of the authority and then fails the IPv6 check.
		if (i < end && uri[i] == '[') { // IP-literal到']'为止
			i = Math.min(until(uri, i, end, "]") + 1, end);
		} else {
			i = until(uri, i, end, ":");
		}
		byte[] b = Arrays.copyOfRange(uri, start, i);
		if ((r = checkHost(b)) != ParsingResults.OK) {
			return fail(r, 2020);
		}
		host = b;
		if (i < end) {
			// Only after ']' can the next byte be something other than ':'. For example, "[::1]x"
			// fails here.
			if (uri[i++] != ':') { // 只可能出现在']'之后
				return fail(ParsingResults.INVALID_IPV6ADDRESS_COMPONENT, 2030);
			}
			// More than five port digits are rejected before reading them. For example,
			// "host:123456" is too long, while "host:65536" passes this test and then fails as too
			// large.
			if (end - i > 5) {
				return fail(ParsingResults.PORT_COMPONENT_TOO_LONG, 2040);
			}
			// An empty port, as in "host:", keeps port at -1, the same as no port.
			int v = (i < end) ? 0 : -1; // port = *DIGIT，可以为空
			for (; i < end; i++) {
				if (uri[i] < '0' || uri[i] > '9') {
					return fail(ParsingResults.INVALID_PORT_COMPONENT_CHAR, 2050);
				}
				v = v * 10 + uri[i] - '0';
			}
			if (v > 65535) {
				return fail(ParsingResults.PORT_COMPONENT_TOO_LARGE, 2060);
			}
			port = v;
		}
		return true;
	}

	@Override
	public synchronized int getParsingResult() {
		return parsingResult;
	}

	@Override
	public synchronized String getParsingResultString() {
		switch (parsingResult) {
		case ParsingResults.OK: return "ok";
		case ParsingResults.INVALID_URI: return "无效URI";
		case ParsingResults.INVALID_PCTENCODED_COMPONENT: return "无效pct-encoded部件";
		case ParsingResults.INVALID_SCHEME_COMPONENT_START_CHAR: return "scheme部件的首字符无效";
		case ParsingResults.INVALID_SCHEME_COMPONENT_CHAR: return "scheme部件含有无效字符";
		case ParsingResults.SCHEME_COMPONENT_TOO_LONG: return "scheme部件太长";
		case ParsingResults.INVALID_USERINFO_COMPONENT_CHAR: return "userinfo部件含有无效字符";
		case ParsingResults.USERINFO_COMPONENT_TOO_LONG: return "userinfo部件太长";
		case ParsingResults.INVALID_IPV4ADDRESS_COMPONENT: return "无效IPv4address部件";
		case ParsingResults.INVALID_IPV6ADDRESS_COMPONENT: return "无效IPv6address部件";
		case ParsingResults.INVALID_REGNAME_COMPONENT_CHAR: return "reg-name部件含有无效字符";
		case ParsingResults.REGNAME_COMPONENT_TOO_LONG: return "reg-name部件太长";
		case ParsingResults.INVALID_PORT_COMPONENT_CHAR: return "port部件含有无效字符";
		case ParsingResults.PORT_COMPONENT_TOO_LARGE: return "port部件的值太大";
		case ParsingResults.PORT_COMPONENT_TOO_LONG: return "port部件太长";
		case ParsingResults.PATH_COMPONENT_START_CHAR_IS_NOT_SLASH: return "path部件的首字符不是'/'";
		case ParsingResults.INVALID_PATH_COMPONENT_CHAR: return "path部件含有无效字符";
		case ParsingResults.PATH_COMPONENT_TOO_LONG: return "path部件太长";
		case ParsingResults.INVALID_QUERY_COMPONENT_CHAR: return "query部件含有无效字符";
		case ParsingResults.QUERY_COMPONENT_TOO_LONG: return "query部件太长";
		default: return "未知错误";
		}
	}

	// ---------------------------------------------------------------- scheme

	@Override
	public synchronized int getSchemeLength() {
		return length(scheme, false);
	}

	@Override
	public synchronized byte[] getScheme() {
		return get(scheme, false);
	}

	@Override
	public synchronized int getScheme(byte[] buffer) {
		return copyTo(scheme, buffer, 0);
	}

	@Override
	public synchronized boolean setScheme(byte[] buffer) {
		// A null scheme is rejected with INVALID_URI. A valid one is stored as a copy.
		if (refused((buffer == null) ? ParsingResults.INVALID_URI : checkScheme(buffer), 3010)) {
			return false;
		}
		scheme = buffer.clone();
		return true;
	}

	@Override
	public synchronized void clearScheme() {
		scheme = null;
	}

	// ---------------------------------------------------------------- userinfo

	@Override
	public synchronized int getUserinfoLength(boolean decode) {
		return length(userinfo, decode);
	}

	@Override
	public synchronized byte[] getUserinfo(boolean decode) {
		return get(userinfo, decode);
	}

	@Override
	public synchronized int getUserinfo(boolean decode, byte[] buffer, int offset) {
		return copyTo(get(userinfo, decode), buffer, offset);
	}

	@Override
	public synchronized boolean setUserinfo(boolean encoded, byte[] buffer) {
		// Raw input is encoded with the userinfo class before it is checked. For example, "a@b"
		// becomes "a%40b". The length limit applies to the encoded bytes.
		byte[] b = (buffer == null || encoded) ? buffer : encode(buffer, 0, buffer.length, USERINFO);
		if (refused((b == null) ? ParsingResults.INVALID_URI : checkUserinfo(b), 4010)) {
			return false;
		}
		// When encoded is true, b is the caller's array, so it is copied before it is stored.
		userinfo = b.clone();
		return true;
	}

	@Override
	public synchronized void clearUserinfo() {
		userinfo = null;
	}

	// ---------------------------------------------------------------- host、port

	@Override
	public synchronized boolean setHost(boolean encoded, byte[] bytes) {
		// IP-literal不做百分号编码，由checkHost校验
		byte[] b = (bytes == null || encoded || (bytes.length > 0 && bytes[0] == '[')) ? bytes
				: encode(bytes, 0, bytes.length, REGNAME);
		// For example, a raw "my host" becomes "my%20host". Values starting with '[' are not
		// encoded, and checkHost must accept them as IPv6 literals.
		if (refused((b == null) ? ParsingResults.INVALID_URI : checkHost(b), 5010)) {
			return false;
		}
		host = b.clone();
		return true;
	}

	@Override
	public synchronized boolean setHost(byte[] bytes) {
		return setHost(true, bytes);
	}

	@Override
	public synchronized boolean isIPv4Address() {
		// Stored hosts have passed checkHost, so the shape test alone means a valid IPv4 address.
		return host != null && isIPv4Like(host);
	}

	@Override
	public synchronized boolean isIPv6Address() {
		return host != null && host.length > 0 && host[0] == '[';
	}

	@Override
	public synchronized boolean isRegname() {
		return host != null && !isIPv4Address() && !isIPv6Address();
	}

	@Override
	public synchronized int getHostLength(boolean lowerCase) {
		// Lowercasing changes no lengths, so the flag is not needed here.
		return length(host, false);
	}

	@Override
	public synchronized byte[] getHost(boolean lowerCase) {
		// Lowercasing works on a copy, and the stored host keeps its case.
		return lowerCase ? lowerCase(host) : get(host, false);
	}

	@Override
	public synchronized int getHost(boolean lowerCase, byte[] buffer, int offset) {
		return copyTo(lowerCase ? lowerCase(host) : host, buffer, offset);
	}

	@Override
	public synchronized void clearHost() {
		host = null;
	}

	@Override
	public synchronized int getPort() {
		return port;
	}

	// 设置port；负数等同于clearPort()，大于65535时不做改变
	@Override
	public synchronized void setPort(int port) {
		// A value above 65535 is rejected and the old port stays. Any negative value clears the
		// port, and any other value is stored with the result set to OK.
		if (port > 65535) {
			fail(ParsingResults.PORT_COMPONENT_TOO_LARGE, 5030);
			return;
		}
		this.port = (port < 0) ? -1 : port;
		ok();
	}

	@Override
	public synchronized void clearPort() {
		port = -1;
	}

	// ---------------------------------------------------------------- path

	@Override
	public synchronized int getPathLength(boolean decode) {
		return length(path, decode);
	}

	@Override
	public synchronized int getPath(boolean decode, byte[] buffer, int offset) {
		return copyTo(get(path, decode), buffer, offset);
	}

	@Override
	public synchronized byte[] getPath(boolean decode) {
		return get(path, decode);
	}

	// 以buffer的前length个字节设置path
	@Override
	public synchronized boolean setPath(boolean encoded, byte[] buffer, int length) {
		// length must lie within the buffer. Only the first length bytes are used.
		if (buffer == null || length < 0 || length > buffer.length) {
			return fail(ParsingResults.INVALID_URI, 6010);
		}
		// Raw bytes are encoded with the path class, which keeps '/'. For example, "/a b" becomes
		// "/a%20b". Encoded bytes are copied and then validated.
		return assignPath(encoded ? Arrays.copyOf(buffer, length) : encode(buffer, 0, length, PATH), 6020);
	}

	@Override
	public synchronized boolean setPath(boolean encoded, byte[] buffer) {
		return setPath(encoded, buffer, (buffer == null) ? -1 : buffer.length);
	}

	private boolean assignPath(byte[] b, int location) {
		// The path is replaced only when the check passes. On failure the old path stays and the
		// result is recorded.
		if (refused(checkPath(b), location)) {
			return false;
		}
		path = b;
		return true;
	}

	@Override
	public synchronized void clearPath() {
		path = new byte[0];
	}

	@Override
	public synchronized int getPathMaxLength() {
		return pathMaxLength;
	}

	@Override
	public synchronized boolean pathEquals(byte[] path) {
		// The decoded path is compared with raw bytes. A null argument gives false.
		return Arrays.equals(decode(this.path), path);
	}

	@Override
	public synchronized boolean pathStartsWith(byte[] path) {
		byte[] d = decode(this.path);
		// Raw bytes are matched against the start of the decoded path. For example, "/a b" starts
		// with "/a " when the stored path is "/a%20b/c".
		return path != null && path.length <= d.length && Arrays.equals(d, 0, path.length, path, 0, path.length);
	}

	@Override
	public synchronized boolean pathEndsWith(byte[] path) {
		byte[] d = decode(this.path);
		return path != null && path.length <= d.length
				&& Arrays.equals(d, d.length - path.length, d.length, path, 0, path.length);
	}

	// 返回从解码后path的offset处起path首次出现的位置，没有时返回-1
	@Override
	public synchronized int pathIndexOf(int offset, byte[] path) {
		// Offsets are decoded positions. For example, with the stored path "/a%20b",
		// pathIndexOf(0, "b") returns 3, not 5.
		return indexOf(decode(this.path), offset, path);
	}

	/**
	 * 将解码后path中的oldPath替换为newPath（原始字节）
	 * @param mode REPLACE_FIRST（0）只替换第一处，REPLACE_ALL（1）替换全部
	 * @return 替换的次数；参数无效或替换后的path被拒绝时返回-1，path不变
	 */
	@Override
	public synchronized int pathReplace(int mode, byte[] oldPath, byte[] newPath) {
		// An empty oldPath would match at every position, so it is rejected along with an invalid
		// mode or null arguments.
		if ((mode != REPLACE_FIRST && mode != REPLACE_ALL) || oldPath == null || oldPath.length == 0 || newPath == null) {
			fail(ParsingResults.INVALID_URI, 6030);
			return -1;
		}
		byte[] d = decode(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int count = 0, copied = 0, i = 0;
		// Each match is searched for in the decoded original, and the unchanged encoded bytes
		// before it are copied. For example, with path "/a%20b/a%20b", oldPath "a b", newPath "c"
		// and REPLACE_ALL, the matches at decoded 1 and 5 map to encoded 1 and 7, giving "/c/c"
		// with count 2. The replacement text is never searched again.
		while ((i = indexOf(d, i, oldPath)) >= 0) {
			int s = encodedIndex(path, i);
			out.write(path, copied, s - copied);
			encodeTo(out, newPath, 0, newPath.length, PATH);
			i += oldPath.length;
			copied = encodedIndex(path, i);
			count++;
			if (mode == REPLACE_FIRST) {
				break;
			}
		}
		// No match leaves the path unchanged and counts as success with 0.
		if (count == 0) {
			ok();
			return 0;
		}
		// The encoded tail after the last match is copied unchanged before the new path is
		// checked.
		out.write(path, copied, path.length - copied);
		return assignPath(out.toByteArray(), 6040) ? count : -1;
	}

	// 将解码后path的[from, to)替换为原始字节b[offset, offset + length)
	private boolean splicePath(int from, int to, byte[] b, int offset, int length, int location) {
		// Decoded bounds are mapped to encoded ones, so the text before from and after to keeps
		// its encoding. Only the inserted bytes are encoded.
		int s = encodedIndex(path, from), e = encodedIndex(path, to);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(path, 0, s);
		encodeTo(out, b, offset, length, PATH);
		out.write(path, e, path.length - e);
		return assignPath(out.toByteArray(), location);
	}

	@Override
	public synchronized boolean pathAppend(byte[] path, int offset, int length) {
		if (path == null || offset < 0 || length < 0 || offset + length > path.length) {
			return fail(ParsingResults.INVALID_URI, 6050);
		}
		// Appending is a splice at the decoded end, with nothing removed.
		int n = decode(this.path).length;
		return splicePath(n, n, path, offset, length, 6060);
	}

	// 删除解码后path中从offset起的length个字节
	@Override
	public synchronized boolean pathRemove(int offset, int length) {
		// The range is checked against the decoded length, since offset and length count decoded
		// bytes.
		if (offset < 0 || length < 0 || offset + length > decode(path).length) {
			return fail(ParsingResults.INVALID_URI, 6070);
		}
		return splicePath(offset, offset + length, path, 0, 0, 6080);
	}

	@Override
	public synchronized boolean pathInsert(int offset, byte[] path) {
		// offset may equal the decoded length, which inserts at the end.
		if (path == null || offset < 0 || offset > decode(this.path).length) {
			return fail(ParsingResults.INVALID_URI, 6090);
		}
		return splicePath(offset, offset, path, 0, path.length, 6100);
	}

	// ---------------------------------------------------------------- query

	@Override
	public synchronized int getQueryLength(boolean decode) {
		return length(query, decode);
	}

	@Override
	public synchronized int getQuery(boolean decode, byte[] buffer, int offset) {
		return copyTo(get(query, decode), buffer, offset);
	}

	@Override
	public synchronized byte[] getQuery(boolean decode) {
		return get(query, decode);
	}

	// 以buffer中从offset起到结尾的字节设置query
	@Override
	public synchronized boolean setQuery(boolean encoded, byte[] buffer, int offset) {
		// The query is taken from offset to the end of buffer. offset equal to buffer.length sets
		// an empty query, which is present.
		if (buffer == null || offset < 0 || offset > buffer.length) {
			return fail(ParsingResults.INVALID_URI, 7010);
		}
		// Raw bytes are encoded with the query class, which keeps '=', '&', '/' and '?'. For
		// example, "a=1&b=x y" becomes "a=1&b=x%20y".
		byte[] b = encoded ? Arrays.copyOfRange(buffer, offset, buffer.length)
				: encode(buffer, offset, buffer.length - offset, QUERY);
		if (refused(checkQuery(b), 7020)) {
			return false;
		}
		query = b;
		return true;
	}

	@Override
	public synchronized boolean setQuery(boolean encoded, byte[] buffer) {
		return setQuery(encoded, buffer, 0);
	}

	@Override
	public synchronized void clearQuery() {
		query = null;
	}

	@Override
	public synchronized int getQueryMaxLength() {
		return queryMaxLength;
	}

	/**
	 * 以application/x-www-form-urlencoded格式解析query，逐个回调listener；query不存在或为空时不回调。<br>
	 * listener返回false时中断解析（不抛出异常）；其他解析错误抛出异常，其消息为UFormDataParserImpl的结果字符串。
	 */
	@Override
	public synchronized void parseQuery(UFormDataListener listener, char[] buffer) throws Exception {
		// An absent or empty query makes no callbacks and throws nothing.
		if (query == null || query.length == 0) {
			return;
		}
		int r = formDataParser.parse(query, 0, query.length, listener, buffer);
		// A stop requested by the listener is not an error. Any other non-OK result is thrown with
		// codeLocation set.
		if (r != UFormDataParser.ParsingResults.OK && r != UFormDataParser.ParsingResults.BREAKED_PARSING) {
			codeLocation = 7030;
			throw new Exception(formDataParser.getParsingResultString());
		}
	}

	// ---------------------------------------------------------------- 整个URI

	// 由当前各部件重建URI；userinfo、host、port任一存在时输出"//" authority
	private byte[] buildURI() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (scheme != null) {
			out.writeBytes(scheme);
			out.write(':');
		}
		if (userinfo != null || host != null || port >= 0) {
			out.write('/');
			out.write('/');
			if (userinfo != null) {
				out.writeBytes(userinfo);
				out.write('@');
			}
			if (host != null) {
				out.writeBytes(host);
			}
			if (port >= 0) {
				out.write(':');
				out.writeBytes(Integer.toString(port).getBytes(StandardCharsets.US_ASCII));
			}
		}
		out.writeBytes(path);
		if (query != null) {
			out.write('?');
			out.writeBytes(query);
		}
		return out.toByteArray();
	}

	@Override
	public synchronized int getURILength() {
		// The length is found by building the whole URI, with no cached result.
		return buildURI().length;
	}

	@Override
	public synchronized byte[] getURI() {
		return buildURI();
	}

	@Override
	public synchronized int getURI(byte[] buffer) {
		return copyTo(buildURI(), buffer, 0);
	}

	@Override
	public synchronized String toString() {
		// Stored components contain only ASCII bytes after validation or encoding, so US_ASCII
		// decodes them one byte per character.
		return new String(buildURI(), StandardCharsets.US_ASCII);
	}
}
