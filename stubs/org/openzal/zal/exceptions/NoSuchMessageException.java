// Stand-in for the host mail server's API (org.openzal.zal): no message with the given id.
package org.openzal.zal.exceptions;

public class NoSuchMessageException extends NoSuchItemException
{
  public NoSuchMessageException(String message)
  {
    super(message);
  }

  public NoSuchMessageException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
