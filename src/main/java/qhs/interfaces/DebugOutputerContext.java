/*
 * Defines the target that DebugOutputer writes to. DebugOutputer calls initialize when it adopts
 * the context and finish when the context is replaced. Every output method receives the same id
 * that was passed to DebugOutputer, as socketHashCode. DebugOutputer catches any exception thrown
 * from these methods and records it as a code location, so an implementation may throw without
 * breaking the caller.
 */
package qhs.interfaces;

public interface DebugOutputerContext
{
    /**
     * 用于在该调试输出者上下文被用于调试输出者时初始化它。
     */
    void initialize() throws Throwable;
    
    /**
     * 将调试输出文本输出到任意目标(例如：Log文件、控制台窗口等)。
     */
    void output(long socketHashCode, String text) throws Throwable;
    
    /**
     * 将HTTP请求消息输出到任意目标(例如：Log文件、控制台窗口等)。
     */
    void outputRequest(long socketHashCode, String text) throws Throwable;
    
    /**
     * 将HTTP响应消息输出到任意目标(例如：Log文件、控制台窗口等)。
     */
    void outputResponse(long socketHashCode, String text) throws Throwable;
    
    /**
     * 输出HTTP请求消息的动态表状态。
     */
    void outputRequestDynamicTableState(long socketHashCode, String text) throws Throwable;
    
    /**
     * 输出HTTP响应消息的动态表状态。
     */
    void outputResponseDynamicTableState(long socketHashCode, String text) throws Throwable;
    
    /**
     * 输出已接收的帧消息。
     */
    void outputReceivedFrame(long socketHashCode, String text) throws Throwable;
    
    /**
     * 输出将要发送的帧消息。
     */
    void outputSendingFrame(long socketHashCode, String text) throws Throwable;
    
    /**
     * 调试输出者停用该调试输出者上下文时调用以便结束操作。
     */
    void finish() throws Throwable;
    
    /**
     * 获得已装载的Java类的上下文(ClassContext)。
     */
    ClassContext getClassContext();
}
