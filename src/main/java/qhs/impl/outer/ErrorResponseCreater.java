/*
 * Holds an optional ErrorResponseCreaterContext and forwards calls to it under the instance lock.
 * Exceptions thrown by the context pass through to the caller unchanged.
 */
package qhs.impl.outer;

import qhs.interfaces.ErrorReason;
import qhs.interfaces.ErrorResponseCreaterContext;

public class ErrorResponseCreater  // 持有错误答复创建器上下文。
{
    private ErrorResponseCreaterContext context = null;
    
    public synchronized boolean invoke(qhs.interfaces.ThreadContext context, ErrorReason reason) throws Throwable
    {
        // Returns false when no context is set, so the caller knows it must produce the error
        // response some other way.
        if (this.context != null)
        {
            this.context.invoke(context, reason);
            return true;
        }
        else
            return false;
    }
    
    public synchronized String update(String text) throws Throwable
    {
        // Unlike invoke, update with no context set throws instead of returning a default.
        if (context == null)
            throw new IllegalStateException("未设置错误答复创建器。");
        
        return context.update(text);
    }
    
    public synchronized ErrorResponseCreaterContext get()
    {
        return context;
    }
    
    public synchronized void set(ErrorResponseCreaterContext context)
    {
        this.context = context;
    }
}
