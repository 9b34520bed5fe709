package demo;

import java.nio.charset.StandardCharsets;

import qhs.interfaces.HTTPRequest;
import qhs.interfaces.HTTPResponse;
import qhs.interfaces.RequestHeader;
import qhs.interfaces.ThreadContext;
import qhs.sys.ResponseHeaderCreater;
import qhs.sys.StaticName;

/**
 * 示例服务模块：以文本答复请求的方法、路径、查询、头部与负载主体。
 * 查询中的status=NNN设置状态码，size=N在答复末尾追加N个字节。
 */
public class Echo {

	public static String getServiceModuleID() {
		return "/echo";
	}

	private static String text(byte[] bytes) {
		return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
	}

	// 查询中名为name的整数值，没有时返回-1。
	private static int number(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return Integer.parseInt(pair.substring(name.length() + 1));
			}
		}
		return -1;
	}

	public void invoke(ThreadContext tc) throws Throwable {
		HTTPRequest request = tc.getRequest();
		HTTPResponse response = tc.getResponse();
		String query = text(request.getRequestURI().getQuery(true));
		StringBuilder sb = new StringBuilder();
		sb.append("method: ").append(request.isGET() ? "GET" : request.isPOST() ? "POST" : "other").append('\n');
		sb.append("path: ").append(text(request.getRequestURI().getPath(true))).append('\n');
		sb.append("query: ").append(query).append('\n');
		for (int i = 0; i < request.getHeaderCount(); i++) {
			RequestHeader header = request.getHeader(i);
			sb.append(text(header.getName())).append(": ").append(text(header.getValue())).append('\n');
		}
		sb.append("body: ").append(text(request.getPayloadBody())).append('\n');
		int status = number(query, "status");
		response.setStatusCode(status < 0 ? 200 : status);
		response.addHeader(ResponseHeaderCreater.create(StaticName.content_type, "text/plain; charset=utf-8"));
		response.tryToSendPartOfPayloadBody(sb.toString().getBytes(StandardCharsets.UTF_8));
		byte[] extra = new byte[Math.max(0, number(query, "size"))];
		for (int i = 0; i < extra.length; i++) {
			extra[i] = (byte) ('a' + i % 26);
		}
		if (extra.length > 0) {
			response.tryToSendPartOfPayloadBody(extra);
		}
	}

	public void push(ThreadContext tc) throws Throwable {
	}

	public String update(String config) throws Throwable {
		return null;
	}

	public void clear() throws Throwable {
	}
}
