// Stand-in for the host mail server's API (org.openzal.zal): no calendar item with the given id.
package org.openzal.zal.exceptions;

public class NoSuchCalendarException extends NoSuchItemException
{
  public NoSuchCalendarException(String message)
  {
    super(message);
  }

  public NoSuchCalendarException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
