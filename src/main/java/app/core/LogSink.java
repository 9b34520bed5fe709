package app.core;

import qhs.interfaces.DebugOutputerContext;

/**
 * 调试输出者：持有DebugOutputerContext并向其输出文本。
 */
public interface LogSink {
    DebugOutputerContext getLogBuffer();

    void setLogBuffer(DebugOutputerContext context);

    // 输出内容。
    void logTrace(long id, String text);

    // HTTP请求消息。
    void logDebug(long id, String text);

    // HTTP响应消息。
    void logInfo(long id, String text);

    // 请求动态表状态。
    void logWarn(long id, String text);

    // 响应动态表状态。
    void logError(long id, String text);

    // 已接收的帧。
    void logFatal(long id, String text);

    // 将要发送的帧。
    void logNotice(long id, String text);
}
