/*
 * Echo is a demo service module that answers each request with a plain-text description of the
 * request, and it also serves as the form-data listener that builds that text. The public instance
 * handles push and invoke. For each request, invoke creates private instances that share one
 * StringBuilder and write query pairs, urlencoded fields or multipart parts into it as lines. push
 * runs the push=URI request and stores its PushResult as the context's user object. invoke then
 * reports that result and clears it. After that, invoke sets the status and content type, sends
 * the text, and sends the optional filler bytes last.
 */
package demo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import qhs.impl.headerParser.Content_DispositionParserImpl;
import qhs.interfaces.HTTPRequest;
import qhs.interfaces.HTTPResponse;
import qhs.interfaces.MFormDataListener;
import qhs.interfaces.MFormDataParser;
import qhs.interfaces.RequestHeader;
import qhs.interfaces.ThreadContext;
import qhs.interfaces.UFormDataListener;
import qhs.sys.PushResult;
import qhs.sys.ResponseHeaderCreater;
import qhs.sys.StaticName;

/**
 * 示例服务模块：以文本答复请求的方法、路径、查询、头部与负载主体。
 * 查询中的status=NNN设置状态码，size=N在答复末尾追加N个字节；
 * push=URI（客户端允许服务器推送时）推送该URI，被推送的响应是一行“pushed: URI”，
 * 答复中的“push: 结果”行是ThreadContext.push的结果。
 * 头部之后列出解析出的字段：查询字段为“param 名=值”；POST的表单字段
 * （application/x-www-form-urlencoded或multipart/form-data）为“field 名=值”，
 * 文件部件为“file 名=文件名: 内容”。
 */
public class Echo implements UFormDataListener, MFormDataListener {

	public static String getServiceModuleID() {
		return "/echo";
	}

	/**
	 * A null array becomes the empty string, and any other array is decoded as UTF-8. Callers can
	 * therefore append header names, values and parser output without checking for null.
	 */
	private static String text(byte[] bytes) {
		return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
	}

	// 查询中名为name的值，没有时返回null。
	private static String value(String query, String name) {
		// The decoded query is split on '&', and the first pair that begins with "name=" wins. For
		// example, "status=404&status=500" gives "404". A pair such as "xstatus=1" does not match
		// "status".
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	// 查询中名为name的整数值，没有时返回-1。
	private static int number(String query, String name) {
		String value = value(query, name);
		// -1 marks an absent value. A present value that is not an integer is passed to
		// Integer.parseInt unchanged.
		return value == null ? -1 : Integer.parseInt(value);
	}

	// 以下成员只用于每个请求新建的监听器实例（模块只有一个类文件）：
	// 名字-值对写成“prefix 名=值”行（只有名字时为“prefix 名”）；
	// multipart/form-data的部件写成“field 名=值”或“file 名=文件名: 内容”行。
	private final StringBuilder sb;
	private final String prefix;
	/**
	 * Shows whether the current "prefix name" line still needs its closing newline. It is set by
	 * parsedName and cleared by end.
	 */
	private boolean open = false;
	/**
	 * The parser and the byte buffer are reused across the parts of one multipart body.
	 * parsedHeaders resets content at the start of each part.
	 */
	private final Content_DispositionParserImpl disposition = new Content_DispositionParserImpl();
	private final ByteArrayOutputStream content = new ByteArrayOutputStream();

	/**
	 * The module instance has no StringBuilder and no prefix. The listener callbacks write through
	 * the instances that invoke creates with the private constructor.
	 */
	public Echo() {
		this(null, null);
	}

	private Echo(StringBuilder sb, String prefix) {
		this.sb = sb;
		this.prefix = prefix;
	}

	public boolean parsedName(char[] name, int length) {
		// end closes the previous pair's line before a new one starts. So "a=1&b" gives the lines
		// "param a=1" and "param b". The last line is closed by the end call that invoke makes
		// after parsing.
		end();
		sb.append(prefix).append(name, 0, length);
		open = true;
		return true;
	}

	public boolean parsedValue(char[] value, int length) {
		// The value goes onto the line that parsedName opened, so a pair with no value leaves just
		// "prefix name".
		sb.append('=').append(value, 0, length);
		return true;
	}

	// 结束最后一行。
	private void end() {
		if (open) {
			sb.append('\n');
			open = false;
		}
	}

	/**
	 * Only the Content-Disposition header is used. A non-empty filename parameter picks the file
	 * form. For example, name "f" with filename "a.txt" starts the line "file f=a.txt: ", and
	 * readBodyArea ends it with the part content.
	 */
	public boolean parsedHeaders(MFormDataParser.Header[] headers, int headerCount) {
		for (int i = 0; i < headerCount; i++) {
			if (text(headers[i].getName()).equalsIgnoreCase("Content-Disposition")) {
				byte[] value = headers[i].getValue();
				disposition.scan(value, 0, value.length);
				String name = text(disposition.getNameParameterValue());
				if (disposition.getFilenameParameterValueLength() > 0) {
					sb.append("file ").append(name).append('=').append(text(disposition.getFilenameParameterValue())).append(": ");
				} else {
					sb.append("field ").append(name).append('=');
				}
			}
		}
		// This is cleared at each new part's headers, so the bytes from the previous part do not
		// carry into this part's line.
		content.reset();
		return true;
	}

	public boolean readingBodyArea(byte[] buffer, int fill) {
		// Called once per chunk of the part body. Chunks build up in content until readBodyArea.
		content.write(buffer, 0, fill);
		return true;
	}

	public boolean readBodyArea() {
		// The whole part body is decoded as UTF-8 and closes the line started in parsedHeaders.
		sb.append(text(content.toByteArray())).append('\n');
		return true;
	}

	// content-type请求头部的值，没有时返回空串。
	private static String contentType(HTTPRequest request) {
		// The first content-type header is used. Its value is trimmed and lowercased, so the
		// startsWith tests in invoke ignore case and accept parameters such as a multipart
		// boundary.
		for (int i = 0; i < request.getHeaderCount(); i++) {
			RequestHeader header = request.getHeader(i);
			if (text(header.getName()).equalsIgnoreCase("content-type")) {
				return text(header.getValue()).trim().toLowerCase();
			}
		}
		return "";
	}

	public void invoke(ThreadContext tc) throws Throwable {
		HTTPRequest request = tc.getRequest();
		HTTPResponse response = tc.getResponse();
		// The query is percent-decoded here. The same string is printed on the "query:" line and
		// searched for status, size and push.
		String query = text(request.getRequestURI().getQuery(true));
		StringBuilder sb = new StringBuilder();
		sb.append("method: ").append(request.isGET() ? "GET" : request.isPOST() ? "POST" : "other").append('\n');
		sb.append("path: ").append(text(request.getRequestURI().getPath(true))).append('\n');
		sb.append("query: ").append(query).append('\n');
		for (int i = 0; i < request.getHeaderCount(); i++) {
			RequestHeader header = request.getHeader(i);
			sb.append(text(header.getName())).append(": ").append(text(header.getValue())).append('\n');
		}
		// This listener writes "param" lines into the same builder. The char buffer is the raw
		// query length plus one.
		Echo params = new Echo(sb, "param ");
		request.getRequestURI().parseQuery(params, new char[request.getRequestURI().getQueryLength(false) + 1]);
		params.end();
		// Only POST bodies of the two form types are parsed into lines. Every other body shows up
		// only on the "body:" line.
		if (request.isPOST()) {
			String type = contentType(request);
			if (type.startsWith("application/x-www-form-urlencoded")) {
				Echo fields = new Echo(sb, "field ");
				request.parsePayloadBody(fields, null, new char[request.getPayloadBodyLength() + 1]);
				fields.end();
			} else if (type.startsWith("multipart/form-data")) {
				// Multipart parts are read through an 8192-byte buffer, so one part can reach
				// readingBodyArea in several chunks.
				request.parsePayloadBody(new Echo(sb, null), new byte[8192]);
			}
		}
		// The raw payload is printed whether or not a form parser consumed it.
		sb.append("body: ").append(text(request.getPayloadBody())).append('\n');
		// The user object is the PushResult that push stored on this context. It is reported, then
		// cleared.
		if (tc.getUserObject() != null) {
			sb.append("push: ").append(tc.getUserObject()).append('\n');
			tc.setUserObject(null);
		}
		// With no status in the query, number returns -1 and the response uses 200. With
		// "status=404" the response uses 404.
		int status = number(query, "status");
		response.setStatusCode(status < 0 ? 200 : status);
		response.addHeader(ResponseHeaderCreater.create(StaticName.content_type, "text/plain; charset=utf-8"));
		// The text body goes first, and the filler bytes follow it as a separate part.
		response.tryToSendPartOfPayloadBody(sb.toString().getBytes(StandardCharsets.UTF_8));
		// The filler repeats the alphabet. For example, size=28 gives
		// "abcdefghijklmnopqrstuvwxyzab". A missing or negative size gives an empty array, and
		// nothing extra is sent.
		byte[] extra = new byte[Math.max(0, number(query, "size"))];
		for (int i = 0; i < extra.length; i++) {
			extra[i] = (byte) ('a' + i % 26);
		}
		if (extra.length > 0) {
			response.tryToSendPartOfPayloadBody(extra);
		}
	}

	public void push(ThreadContext tc) throws Throwable {
		// The push target comes from the decoded query. A request without push=... leaves the user
		// object alone, so invoke prints no push line.
		String uri = value(text(tc.getRequest().getRequestURI().getQuery(true)), "push");
		if (uri != null) {
			// The result is stored even when it is not PROMISED, so invoke reports refused or
			// failed pushes as well.
			PushResult result = tc.push(uri.getBytes(StandardCharsets.UTF_8));
			tc.setUserObject(result);
			if (result == PushResult.PROMISED) {
				// Only a promised push gets a response. Its body is one line naming the pushed
				// URI.
				HTTPResponse pushed = tc.getPushedResponse();
				pushed.addHeader(ResponseHeaderCreater.create(StaticName.content_type, "text/plain; charset=utf-8"));
				pushed.tryToSendPartOfPayloadBody(("pushed: " + uri + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	public String update(String config) throws Throwable {
		return null;
	}

	public void clear() throws Throwable {
	}
}
