// Stand-in for the host mail server's API (org.openzal.zal): holds the error a SOAP handler reports.
package org.openzal.zal.soap;

import org.jetbrains.annotations.Nullable;

public class ZimbraExceptionContainer
{
  private Throwable mException;

  public ZimbraExceptionContainer()
  {
    mException = null;
  }

  public void setException(@Nullable Throwable exception)
  {
    mException = exception;
  }

  @Nullable
  public Throwable getException()
  {
    return mException;
  }
}
