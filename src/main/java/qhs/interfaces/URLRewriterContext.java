/*
 * Defines the pluggable URL rewriting code that URLRewriter forwards to. Its RewriteResult tells
 * the caller how to treat the request.
 */
package qhs.interfaces;

import qhs.sys.RewriteResult;

public interface URLRewriterContext
{
    RewriteResult rewrite(ThreadContext context, URIParser parser) throws Throwable;  // 重写URI(Uniform Resource Identifier)。
    
    String update(String keyNameChain) throws Throwable;  // 更新。参数“keyNameChain”是字符串对象键名链。

    ClassContext getClassContext();    // 获得已装载的Java类的上下文(ClassContext)。
}
