/*
 * Runs each passed code block under this object's monitor, so blocks on one instance never
 * overlap, and wraps each run in the optional listener's before and after hooks.
 */
package qhs.sys;

import qhs.interfaces.Mutex;

/**
 * 互斥逻辑组件类。<br>
 * 满足被继承使用的要求。<br>
 * MutexImpl类的所有方法都是同步的。<br>
 */
public class MutexImpl implements Mutex{

  /**
   * 监听器。
   */
  private final Listener listener;

  /**
   * 构造器。<br>
   * @param listener 可用为null。
   */
  public MutexImpl(Listener listener){
    this.listener = listener;
  }
  
  /**
   * 构造器。
   */
  public MutexImpl(){
    this(null);
  }

  /**
   * 获取监听器。<br>
   */
  public synchronized Listener getListener(){
    return this.listener;
  }
  
  @Override
  public synchronized void exec(SyncCode sc) throws Throwable{
    if(this.listener!=null){
      this.listener.before();
    }
    try{
      sc.exec();
    }finally{
      if(this.listener!=null){
        this.listener.after();
      }
    }
  }
}
