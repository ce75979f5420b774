// Stand-in for the host mail server's API (org.openzal.zal): a mailbox over its quota.
package org.openzal.zal.exceptions;

public class QuotaExceededException extends ZimbraException
{
  public QuotaExceededException(String message)
  {
    super(message);
  }

  public QuotaExceededException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
