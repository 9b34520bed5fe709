package qhs.impl;

import java.nio.charset.StandardCharsets;

import qhs.codec.ContentTypeParser;
import qhs.interfaces.HTTPRequest;
import qhs.interfaces.MFormDataListener;
import qhs.interfaces.MFormDataParser;
import qhs.interfaces.RequestHeader;
import qhs.interfaces.RequestURI;
import qhs.interfaces.UFormDataListener;
import qhs.interfaces.UFormDataParser;
import qhs.interfaces.URIParser;

/**
 * HTTP请求类：方法、请求URI、请求头部与负载主体。<br>
 */
public class HTTPRequestImpl implements HTTPRequest{
	private final String method;
	private final URIParser uriParser;
	private final RequestURI requestURI;
	private final RequestHeader[] headers;
	private final byte[] payloadBody;
	private final int payloadBodyLength;

	public HTTPRequestImpl(String method, URIParser uriParser, RequestHeader[] headers, byte[] payloadBody, int payloadBodyLength){
		this.method = method;
		this.uriParser = uriParser;
		this.requestURI = new RequestURIImpl(uriParser);
		this.headers = headers;
		this.payloadBody = payloadBody;
		this.payloadBodyLength = payloadBodyLength;
	}

	@Override
	public synchronized boolean isGET(){
		return "GET".equals(method);
	}

	@Override
	public synchronized boolean isPOST(){
		return "POST".equals(method);
	}

	/**
	 * 请求URI的解析器（交给URL重写器）。
	 */
	public synchronized URIParser getURIParser(){
		return uriParser;
	}

	@Override
	public synchronized RequestURI getRequestURI(){
		return requestURI;
	}

	@Override
	public synchronized int getHeaderCount(){
		return headers.length;
	}

	@Override
	public synchronized RequestHeader getHeader(int index){
		return headers[index];
	}

	@Override
	public synchronized int getPayloadBodyLength(){
		return payloadBodyLength;
	}

	// 复制负载主体到buffer，返回复制的字节数。
	@Override
	public synchronized int getPayloadBody(byte[] buffer){
		// Copies at most buffer.length bytes. With a 100-byte body and a 64-byte buffer, only the
		// first 64 are copied and 64 is returned.
		int length = Math.min(buffer.length, payloadBodyLength);
		System.arraycopy(payloadBody, 0, buffer, 0, length);
		return length;
	}

	@Override
	public synchronized byte[] getPayloadBody(){
		// Only the first payloadBodyLength bytes are copied, because the array given to the
		// constructor may be longer.
		byte[] body = new byte[payloadBodyLength];
		System.arraycopy(payloadBody, 0, body, 0, payloadBodyLength);
		return body;
	}

	/**
	 * 名为name（小写）的请求头部的值；没有该头部时返回null。
	 */
	public synchronized byte[] getHeaderValue(String name){
		// Matching ignores case and returns the first header with that name, so later duplicates
		// are never seen.
		for(RequestHeader header : headers){
			if(name.equalsIgnoreCase(new String(header.getName(), StandardCharsets.ISO_8859_1))){
				return header.getValue();
			}
		}
		return null;
	}

	// 分析content-type请求头部；没有该头部时返回null。
	private ContentTypeParser parseContentType() throws Exception{
		byte[] value = getHeaderValue("content-type");
		if(value == null){
			return null;
		}
		ContentTypeParser parser = new ContentTypeParser();
		// A non-zero scan result means the value did not parse.
		if(parser.scan(value, 0, value.length) != 0){
			throw new Exception("无效的content-type请求头部。");
		}
		return parser;
	}

	/**
	 * 以UFormDataParserImpl解析application/x-www-form-urlencoded负载主体。<br>
	 * separator（外层包装称buffTemp）是临时字节缓存；负载主体已在连续的字节数组中，UFormDataParserImpl只以'&amp;'分隔字段，故不使用。<br>
	 * listener返回false时中断解析（不抛出异常）；编码错误时抛出异常，其消息为UFormDataParserImpl的结果字符串。
	 */
	@Override
	public synchronized void parsePayloadBody(UFormDataListener listener, byte[] separator, char[] buffer) throws Exception{
		ContentTypeParser contentType = parseContentType();
		if(contentType == null || !contentType.isUrlEncoded()){
			throw new Exception("负载主体不是application/x-www-form-urlencoded表单。");
		}
		// An empty body returns without calling the listener, but only after the content-type
		// check has passed.
		if(payloadBodyLength == 0){
			return;
		}
		UFormDataParserImpl parser = new UFormDataParserImpl();
		int r = parser.parse(payloadBody, 0, payloadBodyLength, listener, buffer);
		// BREAKED_PARSING means the listener stopped parsing, which is not an error.
		if(r != UFormDataParser.ParsingResults.OK && r != UFormDataParser.ParsingResults.BREAKED_PARSING){
			throw new Exception(parser.getParsingResultString());
		}
	}

	/**
	 * 以MFormDataParserImpl解析multipart/form-data负载主体，boundary取自content-type请求头部（ContentTypeParser）。<br>
	 * buffer是回传部件内容的字节缓存（至少MFormDataParserImpl.HEADER_BUFFER_SIZE字节）。
	 * 每个部件须有Content-Disposition头域（RFC 7578）。<br>
	 * listener返回false时中断解析（不抛出异常）；表单无效时抛出异常，其消息为MFormDataParserImpl的结果字符串。
	 */
	@Override
	public synchronized void parsePayloadBody(MFormDataListener listener, byte[] buffer) throws Exception{
		ContentTypeParser contentType = parseContentType();
		if(contentType == null || !contentType.isMultipart()){
			throw new Exception("负载主体不是multipart/form-data表单。");
		}
		byte[] boundary = new byte[contentType.getBoundaryLength()];
		contentType.copyBoundary(boundary);
		PartChecker checker = new PartChecker(listener);
		MFormDataParserImpl parser = new MFormDataParserImpl();
		// An empty body fails the parser's argument check (position 0 is not below limit 0), so it
		// throws here instead of returning like the urlencoded form.
		int r = parser.parseHeaders(payloadBody, 0, payloadBodyLength, boundary, boundary.length, checker, buffer);
		// This is checked before r. A part without Content-Disposition stops the parser with the
		// interruption code, and this check gives the specific message instead.
		if(checker.noDisposition){
			throw new Exception("表单部件没有Content-Disposition头域。");
		}
		// When the listener stops parsing, r is non-zero but breaked is true, so no exception is
		// thrown.
		if(r != MFormDataParser.MFormDataResults.OK && !checker.breaked){
			throw new Exception(MFormDataParserImpl.describeStatus(r));
		}
	}

	// 检查每个部件都有Content-Disposition头域，再转给模块的监听器。
	private static class PartChecker implements MFormDataListener{
		private final MFormDataListener listener;
		private boolean noDisposition = false;
		private boolean breaked = false;

		PartChecker(MFormDataListener listener){
			this.listener = listener;
		}

		@Override
		public boolean parsedHeaders(MFormDataParser.Header[] headers, int headerCount){
			// A part with no Content-Disposition is not forwarded and stops parsing, so the
			// module's listener never sees it.
			boolean found = false;
			for(int i = 0; i < headerCount; i++){
				if("Content-Disposition".equalsIgnoreCase(new String(headers[i].getName(), StandardCharsets.ISO_8859_1))){
					found = true;
				}
			}
			if(!found){
				noDisposition = true;
				return false;
			}
			return go(listener.parsedHeaders(headers, headerCount));
		}

		@Override
		public boolean readingBodyArea(byte[] buffer, int fill){
			return go(listener.readingBodyArea(buffer, fill));
		}

		@Override
		public boolean readBodyArea(){
			return go(listener.readBodyArea());
		}

		// 记下模块的监听器是否要求中断解析。
		private boolean go(boolean result){
			// Overwritten on every callback. Parsing stops at the first false, so the last value
			// tells whether the listener ended it.
			breaked = !result;
			return result;
		}
	}
}
