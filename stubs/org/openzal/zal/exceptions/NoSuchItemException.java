// Stand-in for the host mail server's API (org.openzal.zal): no mailbox item with the given id.
package org.openzal.zal.exceptions;

public class NoSuchItemException extends ZimbraException
{
  public NoSuchItemException(String message)
  {
    super(message);
  }

  public NoSuchItemException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
