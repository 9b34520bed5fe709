/*
 * Holds one request header as name and value byte arrays. The arrays are handed out as copies, or
 * copied into a caller's buffer with the end index returned. An empty value counts as no value.
 */
package qhs.impl;

import qhs.interfaces.RequestHeader;

/**
 * 请求头部（名字与值的字节）。<br>
 */
public class RequestHeaderImpl implements RequestHeader{
	private final byte[] name;
	private final byte[] value;

	public RequestHeaderImpl(byte[] name, byte[] value){
		this.name = name;
		this.value = value;
	}

	// 复制到buffer的offset处，返回复制结束处的索引，空间不足时返回-1。
	private static int copy(byte[] source, byte[] buffer, int offset){
		if(offset < 0 || offset + source.length > buffer.length){
			return -1;
		}
		System.arraycopy(source, 0, buffer, offset, source.length);
		return offset + source.length;
	}

	@Override
	public synchronized byte[] getName(){
		// A copy is returned, so callers cannot change the stored bytes.
		return name.clone();
	}

	@Override
	public synchronized int getName(byte[] buffer, int offset){
		return copy(name, buffer, offset);
	}

	@Override
	public synchronized int getNameLength(){
		return name.length;
	}

	@Override
	public synchronized boolean hasValue(){
		// A header with a zero-length value reports no value, though getValue still returns an
		// empty array.
		return value.length > 0;
	}

	@Override
	public synchronized byte[] getValue(){
		return value.clone();
	}

	@Override
	public synchronized int getValue(byte[] buffer, int offset){
		return copy(value, buffer, offset);
	}

	@Override
	public synchronized int getValueLength(){
		return value.length;
	}
}
