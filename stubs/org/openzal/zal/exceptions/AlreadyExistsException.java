// Stand-in for the host mail server's API (org.openzal.zal): the entry or item to create exists already.
package org.openzal.zal.exceptions;

public class AlreadyExistsException extends ZimbraException
{
  public AlreadyExistsException(String message)
  {
    super(message);
  }

  public AlreadyExistsException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
