package qhs.sys;

/**
 * URL重写器的重写结果。<br>
 */
public enum RewriteResult{
	/**
	 * 按请求的资源URL（重写后的URI）处理请求。
	 */
	RESOURCE_URL
}
