package qhs.sys;

/**
 * http2服务器推送(ThreadContext.push)的结果。<br>
 */
public class PushResult{
}
