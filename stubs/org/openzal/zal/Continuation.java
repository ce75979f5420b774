// Stand-in for the host mail server's API (org.openzal.zal): a suspendable HTTP request, over Jetty's continuations.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Continuation
{
  private static final String sObjectAttribute = "org.openzal.zal.Continuation.object";

  private final org.eclipse.jetty.continuation.Continuation mContinuation;

  public Continuation(@NotNull org.eclipse.jetty.continuation.Continuation continuation)
  {
    mContinuation = continuation;
  }

  /**
   * True on the first dispatch of the request, false when it is dispatched again after resume().
   */
  public boolean isInitial()
  {
    return mContinuation.isInitial();
  }

  public void setObject(@Nullable Object object)
  {
    mContinuation.setAttribute(sObjectAttribute, object);
  }

  @Nullable
  public Object getObject()
  {
    return mContinuation.getAttribute(sObjectAttribute);
  }

  /**
   * Suspends the request without a time limit (the caller resumes it) and unwinds the handler.
   */
  public void suspend()
  {
    mContinuation.setTimeout(0);
    mContinuation.suspend();
    throw new ContinuationThrowable();
  }

  /**
   * Dispatches the suspended request again.
   */
  public void resume()
  {
    mContinuation.resume();
  }
}
