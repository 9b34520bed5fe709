/*
 * Defines the pluggable code that builds an error response for a request. ErrorResponseCreater
 * forwards invoke and update calls to it, and its exceptions propagate to ErrorResponseCreater's
 * caller.
 */
package qhs.interfaces;

public interface ErrorResponseCreaterContext
{
    void invoke(ThreadContext context, ErrorReason reason) throws Throwable;  // 创建错误答复。参数“context”是Web服务线程对象。参数“reason”是出错原因。
    
    String update(String keyNameChain) throws Throwable;  // 更新。参数“keyNameChain”是字符串对象键名链。
    
    ClassContext getClassContext();    // 获得已装载的Java类的上下文(ClassContext)。
}
