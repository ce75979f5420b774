// Stand-in for the host mail server's API (org.openzal.zal): no server with the given name or id.
package org.openzal.zal.exceptions;

public class NoSuchServerException extends ZimbraException
{
  public NoSuchServerException(String message)
  {
    super(message);
  }

  public NoSuchServerException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
