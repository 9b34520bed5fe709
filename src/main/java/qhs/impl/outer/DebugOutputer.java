/*
 * Wraps one replaceable DebugOutputerContext and forwards each kind of debug text to it, passing
 * the same id and text. Every public method is synchronized on the instance, so replacing the
 * context and outputting never interleave. No method lets an exception from the context escape.
 * Each call first resets codeLocation to 0 and then stores a numeric code if it found no context
 * or the context threw; getCodeLocation reads that code afterwards. set hands over in a fixed
 * order: it finishes the old context before it initializes the new one.
 */
package qhs.impl.outer;

import qhs.interfaces.DebugOutputerContext;

public class DebugOutputer implements qhs.interfaces.DebugOutputer
{
    private static void ReadMe()
    {
        /**
         * 该类的对象用于将HTTP请求报文和响应报文相关数据转换成可打印的文本并用该类的对象持有的DebugOutputerContext对象输出到指定目标(一般是Log文件或控制台窗口)。
         */
    }
    
    /**
     * Becomes non-null only through set, and only after the new context's initialize() returned
     * normally. While it is null, every output method returns at once.
     */
    private DebugOutputerContext outputer = null;   // DebugOutputerContext对象引用。默认值为null，表示没有DebugOutputerContext输出文本。
    
    /**
     * Holds 0 after a call that succeeded. Otherwise it holds the code of the last failure: for
     * example, 3000 when outputRequest found no context and 3010 when the context's outputRequest
     * threw. All threads share it, so it only describes the most recent call.
     */
    private int codeLocation;                       // 代码位置。set和各输出方法开头都调用clearCodeLocation()方法以清0。
    
    private void clearCodeLocation()                // 清空codeLocation内容以便下一次调用其它方法时设置其值来保存这次代码位置，这样通过Debug方法调试时就能看到最近一次引起异常、发送警告等等的代码位置。
    {
        codeLocation = 0;
    }
    
    /**
     * Because it is synchronized, it returns the value left by the last completed call, which may
     * have come from another thread.
     */
    public synchronized int getCodeLocation()       // 获得最近一次方法调用时引起异常、不合预期等等问题的代码所在位置。
    {
        return codeLocation;
    }
    
    /**
     * 当该调试输出者没有持有DebugOutputerContext时方法返回null。
     */
    @Override
    public synchronized DebugOutputerContext get()  // 获得该调试输出者持有的DebugOutputerContext，
    {
        return outputer;
    }
    
    @Override
    public synchronized void set(DebugOutputerContext outputer)  // 调试输出者开始持有指定的DebugOutputerContext。
    {
        clearCodeLocation();
        
        // If the context passed in is the one already held, it is neither finished nor initialized
        // again.
        if (this.outputer != outputer)
        {
            try
            {
                if (this.outputer != null)
                    this.outputer.finish();
            }
            catch (Throwable e)
            {
                // A failing finish() is only recorded; the switch to the new context still goes
                // ahead.
                codeLocation = 1000;
            }
            // The field is cleared before the new context is initialized, so that if initialize()
            // throws, no context is held rather than the old, already finished one.
            this.outputer = null;
            
            try
            {
                if (outputer != null)
                    outputer.initialize();
            }
            catch (Throwable e)
            {
                // After code 1010 the method returns with outputer still null, so later output
                // calls report their X000 code.
                codeLocation = 1010;
                return;
            }
        }
        this.outputer = outputer;
    }
    
    @Override
    public synchronized void output(long id, String text)  // 输出内容。
    {
        clearCodeLocation();
        
        // Each output method follows this same pattern with its own codes: X000 when no context is
        // held and X010 when the context threw. The exception is swallowed.
        if (outputer == null)
        {
            codeLocation = 2000;
            return;
        }
        
        try
        {
            outputer.output(id, text);
        }
        catch (Throwable e)
        {
            codeLocation = 2010;
        }
    }
    
    @Override
    public synchronized void outputRequest(long id, String text)  // 输出HTTP请求消息。
    {
        clearCodeLocation();
        
        if (outputer == null)
        {
            codeLocation = 3000;
            return;
        }
        
        try
        {
            outputer.outputRequest(id, text);
        }
        catch (Throwable e)
        {
            codeLocation = 3010;
        }
    }
    
    @Override
    public synchronized void outputResponse(long id, String text)  // 输出HTTP响应消息。
    {
        clearCodeLocation();
        
        if (outputer == null)
        {
            codeLocation = 4000;
            return;
        }
        
        try
        {
            outputer.outputResponse(id, text);
        }
        catch (Throwable e)
        {
            codeLocation = 4010;
        }
    }
    
    @Override
    public synchronized void outputRequestDynamicTableState(long id, String text)  // 输出HTTP请求消息的动态表状态。
    {
        clearCodeLocation();
        
        if (outputer == null)
        {
            codeLocation = 5000;
            return;
        }
        
        try
        {
            outputer.outputRequestDynamicTableState(id, text);
        }
        catch (Throwable e)
        {
            codeLocation = 5010;
        }
    }
    
    @Override
    public synchronized void outputResponseDynamicTableState(long id, String text)  // 输出HTTP响应消息的动态表状态。
    {
        clearCodeLocation();
        
        if (outputer == null)
        {
            codeLocation = 7000;
            return;
        }
        
        try
        {
            outputer.outputResponseDynamicTableState(id, text);
        }
        catch (Throwable e)
        {
            codeLocation = 7010;
        }
    }
    
    @Override
    public synchronized void outputReceivedFrame(long id, String text)  // 输出已接收的帧消息。
    {
        clearCodeLocation();
        
        if (outputer == null)
        {
            codeLocation = 9000;
            return;
        }
        
        try
        {
            outputer.outputReceivedFrame(id, text);
        }
        catch (Throwable e)
        {
            codeLocation = 9010;
        }
    }
    
    @Override
    public synchronized void outputSendingFrame(long id, String text)  // 输出将要发送的帧消息。
    {
        clearCodeLocation();
        
        if (outputer == null)
        {
            codeLocation = 10000;
            return;
        }
        
        try
        {
            outputer.outputSendingFrame(id, text);
        }
        catch (Throwable e)
        {
            codeLocation = 10010;
        }
    }
}
