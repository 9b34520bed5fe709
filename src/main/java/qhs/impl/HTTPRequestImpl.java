package qhs.impl;

import qhs.interfaces.HTTPRequest;
import qhs.interfaces.MFormDataListener;
import qhs.interfaces.RequestHeader;
import qhs.interfaces.RequestURI;
import qhs.interfaces.UFormDataListener;
import qhs.interfaces.URIParser;

/**
 * HTTP请求类：方法、请求URI、请求头部与负载主体。<br>
 */
public class HTTPRequestImpl implements HTTPRequest{
	private final String method;
	private final RequestURI requestURI;
	private final RequestHeader[] headers;
	private final byte[] payloadBody;
	private final int payloadBodyLength;

	public HTTPRequestImpl(String method, URIParser uriParser, RequestHeader[] headers, byte[] payloadBody, int payloadBodyLength){
		this.method = method;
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
		int length = Math.min(buffer.length, payloadBodyLength);
		System.arraycopy(payloadBody, 0, buffer, 0, length);
		return length;
	}

	@Override
	public synchronized byte[] getPayloadBody(){
		byte[] body = new byte[payloadBodyLength];
		System.arraycopy(payloadBody, 0, body, 0, payloadBodyLength);
		return body;
	}

	@Override
	public synchronized void parsePayloadBody(UFormDataListener listener, byte[] separator, char[] buffer) throws Exception{
		throw new Exception("不支持解析表单数据。");
	}

	@Override
	public synchronized void parsePayloadBody(MFormDataListener listener, byte[] buffer) throws Exception{
		throw new Exception("不支持解析表单数据。");
	}
}
