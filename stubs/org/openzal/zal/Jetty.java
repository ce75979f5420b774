// Stand-in for the host mail server's API (org.openzal.zal): access to the continuation of a request served by Jetty.
package org.openzal.zal;

import org.eclipse.jetty.continuation.ContinuationSupport;

import javax.servlet.http.HttpServletRequest;

public class Jetty
{
  public static Continuation getContinuation(HttpServletRequest request)
  {
    return new Continuation(ContinuationSupport.getContinuation(request));
  }
}
