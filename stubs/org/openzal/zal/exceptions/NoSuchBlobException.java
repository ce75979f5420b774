// Stand-in for the host mail server's API (org.openzal.zal): no blob for an item.
package org.openzal.zal.exceptions;

public class NoSuchBlobException extends ZimbraException
{
  public NoSuchBlobException(String message)
  {
    super(message);
  }

  public NoSuchBlobException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
