/*
 * Holds an optional URLRewriterContext and forwards rewrite and update calls to it under the
 * instance lock. When no context is set, it supplies default results instead. Exceptions thrown by
 * the context pass through to the caller.
 */
package qhs.impl.outer;

import qhs.interfaces.URLRewriterContext;
import qhs.sys.RewriteResult;

public class URLRewriter   // 重写请求URL。
{
    private static void ReadMe()
    {
    }
    
    private URLRewriterContext rewriter = null;  // URL重写器上下文。
    
    /**
     * 如果该URL改写器持有URL重写器上下文，则执行该URL重写器上下文并返回其返回值，否则返回“qhs.sys.RewriteResult.RESOURCE_URL”。
     */
    public synchronized RewriteResult rewrite(qhs.interfaces.ThreadContext context, qhs.interfaces.URIParser parser) throws Throwable
    {
        // With no rewriter set, the request is treated as a plain resource URL,
        // RewriteResult.RESOURCE_URL.
        if (rewriter != null)
            return rewriter.rewrite(context, parser);
        else
            return RewriteResult.RESOURCE_URL;
    }
    
    /**
     * 如果该URL改写器持有URL重写器上下文，则执行该URL重写器上下文并返回其返回值，否则返回null。
     */
    public synchronized String update(String text) throws Throwable
    {
        // A null return means no rewriter was set, not that the update produced nothing.
        if (rewriter != null)
            return rewriter.update(text);
        else
            return null;
    }
    
    /**
     * 返回该URL重写器持有的URL重写器上下文。
     */
    public synchronized URLRewriterContext get()
    {
        return rewriter;
    }
    
    /**
     * 设置URL重写器上下文。
     */
    public synchronized void set(URLRewriterContext rewriter)
    {
        this.rewriter = rewriter;
    }
}
