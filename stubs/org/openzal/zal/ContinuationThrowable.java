// Stand-in for the host mail server's API (org.openzal.zal): unwinds a request that suspended its continuation.
package org.openzal.zal;

public class ContinuationThrowable extends RuntimeException
{
  public ContinuationThrowable()
  {
    super("request suspended", null, false, false);
  }

  /**
   * Turns this back into Jetty's own signal, which the servlet container takes as "request suspended".
   */
  public void throwJettyException()
  {
    throw new org.eclipse.jetty.continuation.ContinuationThrowable();
  }
}
