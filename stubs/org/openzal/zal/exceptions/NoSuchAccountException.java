// Stand-in for the host mail server's API (org.openzal.zal): no account with the given name or id.
package org.openzal.zal.exceptions;

public class NoSuchAccountException extends ZimbraException
{
  public NoSuchAccountException(String message)
  {
    super(message);
  }

  public NoSuchAccountException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
