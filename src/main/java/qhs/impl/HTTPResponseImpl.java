package qhs.impl;

import java.util.ArrayList;

import qhs.interfaces.HTTPResponse;
import qhs.interfaces.ResponseHeader;
import qhs.connection.ConnectionState;

/**
 * HTTP响应类：状态码与响应头部在发送第一部分负载主体（或响应结束）时发出，之后不能再修改。<br>
 */
public class HTTPResponseImpl implements HTTPResponse{
	// 响应所在的流（ThreadContextImpl在其上承诺推送）。
	final ConnectionState.Stream stream;
	private int statusCode = 200;
	private final ArrayList<ResponseHeader> headers = new ArrayList<ResponseHeader>();

	public HTTPResponseImpl(ConnectionState.Stream stream){
		this.stream = stream;
	}

	private void checkNotSent() throws Exception{
		// Status and headers are frozen once the stream reports its headers as sent.
		if(stream.isHeadersSent()){
			throw new Exception("已发送了响应头部。");
		}
	}

	@Override
	public synchronized void setStatusCode(int statusCode) throws Exception{
		checkNotSent();
		// Only three-digit codes are accepted.
		if(statusCode < 100 || statusCode > 999){
			throw new Exception("无效的状态码：" + statusCode);
		}
		this.statusCode = statusCode;
	}

	@Override
	public synchronized int getStatusCode(){
		return statusCode;
	}

	@Override
	public synchronized int getHeaderCount(){
		return headers.size();
	}

	@Override
	public synchronized void addHeader(ResponseHeader header) throws Exception{
		checkNotSent();
		if(header == null){
			throw new NullPointerException("header == null");
		}
		headers.add(header);
	}

	@Override
	public synchronized ResponseHeader getHeader(int index){
		return headers.get(index);
	}

	@Override
	public synchronized void deleteHeader(int index){
		// After the headers are sent, delete and clear do nothing, while add throws.
		if(!stream.isHeadersSent()){
			headers.remove(index);
		}
	}

	@Override
	public synchronized void clearHeaders(){
		if(!stream.isHeadersSent()){
			headers.clear();
		}
	}

	@Override
	public synchronized void tryToSendPartOfPayloadBody(byte[] data, int offset, int length) throws Exception{
		stream.sendBody(data, offset, length);
	}

	@Override
	public synchronized void tryToSendPartOfPayloadBody(byte[] data) throws Exception{
		stream.sendBody(data, 0, data.length);
	}
}
