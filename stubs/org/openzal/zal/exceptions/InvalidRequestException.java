// Stand-in for the host mail server's API (org.openzal.zal): a request with missing or bad parameters.
package org.openzal.zal.exceptions;

public class InvalidRequestException extends ZimbraException
{
  public InvalidRequestException(String message)
  {
    super(message);
  }

  public InvalidRequestException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
