/*
 * Adapts Callback so each invoke calls toNotify on the ThreadState given at construction.
 */
package qhs.codec;

import qhs.interfaces.ThreadState;
import app.core.Callback;

public class ThreadSignaler implements Callback
{
    private final ThreadState threadState;
    
    public ThreadSignaler(ThreadState threadState)
    {
        this.threadState = threadState;
    }
    
    @Override
    public void invoke()
    {
        // A null state turns invoke into a no-op.
        if(threadState != null)
        {
            threadState.toNotify();
        }
    }
}
