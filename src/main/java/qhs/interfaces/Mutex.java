/*
 * Defines a mutex that runs caller-supplied code as a critical section. Listener hooks are called
 * before and after that code runs.
 */
package qhs.interfaces;

/**
 * 能接收外部传入的同步代码来实现互斥代码段的互斥器(二元信号量)。
 */

public interface Mutex
{
    interface SyncCode  // 同步代码接口。
    {
        void exec() throws Throwable;  // 执行同步代码。
    }
    
    interface Listener  // 监听者接口。
    {
        void before();  // 执行同步代码之前调用。
        
        void after();   // 执行同步代码之后调用。
    }
    
    void exec(SyncCode syncCode) throws Throwable;  // 执行互斥代码段。
}
