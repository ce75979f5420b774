// Stand-in for the host mail server's API (org.openzal.zal): an auth token is missing, malformed, unknown or expired.
package org.openzal.zal.exceptions;

public class AuthTokenException extends ZimbraException
{
  public AuthTokenException(String message)
  {
    super(message);
  }

  public AuthTokenException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
