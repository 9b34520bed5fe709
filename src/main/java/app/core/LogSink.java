package app.core;

import qhs.interfaces.DebugOutputerContext;

/**
 * 调试输出者：持有DebugOutputerContext并向其输出文本。
 */
public interface LogSink {
    /**
     * get and set exchange the DebugOutputerContext that the output methods write to.
     */
    DebugOutputerContext get();

    void set(DebugOutputerContext context);

    // 输出内容。
    void output(long id, String text);

    // HTTP请求消息。
    void outputRequest(long id, String text);

    // HTTP响应消息。
    void outputResponse(long id, String text);

    // 请求动态表状态。
    void outputRequestDynamicTableState(long id, String text);

    // 响应动态表状态。
    void outputResponseDynamicTableState(long id, String text);

    // 已接收的帧。
    void outputReceivedFrame(long id, String text);

    // 将要发送的帧。
    void outputSendingFrame(long id, String text);
}
