package qhs.impl.outer;

import qhs.interfaces.ErrorReason;
import qhs.interfaces.ErrorResponseCreaterContext;

public class ErrorResponseCreater implements qhs.interfaces.ErrorResponseCreater
{
    private ErrorResponseCreaterContext context = null;
    
    @Override
    public synchronized boolean invoke(qhs.interfaces.ThreadContext context, ErrorReason reason) throws Throwable
    {
        if (this.context != null)
        {
            this.context.invoke(context, reason);
            return true;
        }
        else
            return false;
    }
    
    @Override
    public synchronized String update(String text) throws Throwable
    {
        if (context == null)
            throw new IllegalStateException("未设置错误答复创建器。");
        
        return context.update(text);
    }
    
    @Override
    public synchronized ErrorResponseCreaterContext get()
    {
        return context;
    }
    
    @Override
    public synchronized void set(ErrorResponseCreaterContext context)
    {
        this.context = context;
    }
}
