// Stand-in for the host mail server's API (org.openzal.zal): base of the host's errors (unchecked).
package org.openzal.zal.exceptions;

public class ZimbraException extends RuntimeException
{
  public ZimbraException(String message)
  {
    super(message);
  }

  public ZimbraException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
