package qhs.sys;

/**
 * http2服务器推送(ThreadContext.push)的结果。<br>
 */
public enum PushResult{
	/**
	 * 已发送PUSH_PROMISE帧；getPushedResponse()是被承诺的流的响应。
	 */
	PROMISED,
	/**
	 * 客户端禁止了服务器推送（SETTINGS_ENABLE_PUSH为0），没有推送。
	 */
	PUSH_DISABLED,
	/**
	 * 无效的URI，没有推送。
	 */
	INVALID_URI,
	/**
	 * 推送的流已达到客户端的SETTINGS_MAX_CONCURRENT_STREAMS，没有推送。
	 */
	CONCURRENT_STREAMS_EXCEEDED
}
