// Stand-in for the host mail server's API (org.openzal.zal): an attempt to change an item that cannot be changed.
package org.openzal.zal.exceptions;

public class ImmutableChangeAttempt extends ZimbraException
{
  public ImmutableChangeAttempt(String message)
  {
    super(message);
  }

  public ImmutableChangeAttempt(String message, Throwable cause)
  {
    super(message, cause);
  }
}
