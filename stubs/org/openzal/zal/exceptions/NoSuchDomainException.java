// Stand-in for the host mail server's API (org.openzal.zal): no domain with the given name or id.
package org.openzal.zal.exceptions;

public class NoSuchDomainException extends ZimbraException
{
  public NoSuchDomainException(String message)
  {
    super(message);
  }

  public NoSuchDomainException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
