// Stand-in for the host mail server's API (org.openzal.zal): no grant matching a revoke.
package org.openzal.zal.exceptions;

public class NoSuchGrantException extends ZimbraException
{
  public NoSuchGrantException(String message)
  {
    super(message);
  }

  public NoSuchGrantException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
