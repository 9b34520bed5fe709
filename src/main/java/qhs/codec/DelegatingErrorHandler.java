/*
 * Forwards error handling and URL rewriting to a replaceable ErrorHandler delegate. Every method
 * is synchronized on the instance, so reading, swapping and calling the delegate never interleave.
 */
package qhs.codec;

import qhs.interfaces.Connection;
import qhs.interfaces.ErrorReason;
import qhs.interfaces.ThreadContext;
import app.core.ErrorHandler;
import app.core.TaskHandler;
import app.core.RequestHandler3;

/**
 * Forwards errors and name lookups to a replaceable delegate.
 *
 */
public class DelegatingErrorHandler implements RequestHandler3 {
  /**
   * Null until setDelegate is called; handle and resolveName check it on each call.
   */
  private ErrorHandler delegate = null;

  public  DelegatingErrorHandler() {}

  @Override
  public synchronized boolean handle(
                    ThreadContext tctx,
                    Connection conn,
                    ErrorReason error) throws Throwable {
    if(this.delegate != null) {
      this.delegate.onError(tctx, conn, error);
      return true;
    } else {
      // Returning false tells the caller that no delegate took the error.
      return false;
    }
  }

  @Override
  public synchronized String resolveName(String url) throws Throwable {
    if(this.delegate != null) {
      return this.delegate.rewriteUrl(url);
    } else {
      // With no delegate set, resolveName throws instead of returning null.
      throw new java.lang.NullPointerException("1.");
    }
  }

  @Override
  public synchronized ErrorHandler getDelegate() {
    return this.delegate;
  }

  @Override
  public synchronized void setDelegate(ErrorHandler delegate) {
    this.delegate = delegate;
  }

  @Override
  public synchronized void dispatch(TaskHandler task) throws Throwable {
    // The task runs while this instance's lock is held, so it can call the other methods
    // reentrantly and no other thread can change the delegate meanwhile.
    task.accept(this);
  }
}
