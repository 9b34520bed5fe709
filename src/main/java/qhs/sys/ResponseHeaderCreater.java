package qhs.sys;

import qhs.impl.ResponseHeaderImpl;
import qhs.interfaces.ResponseHeader;

/**
 * 响应头部的生成。<br>
 */
public class ResponseHeaderCreater {

	/**
	 * 生成静态表名称的响应头部（值为UTF-8，不索引）。
	 * @param name 名称
	 * @param value 值
	 * @return 响应头部
	 * @throws Exception 生成失败
	 */
	public static ResponseHeader create(StaticName name, String value) throws Exception {
		return new ResponseHeaderImpl(name, value, value.getBytes("utf-8"), false);
	}
}
