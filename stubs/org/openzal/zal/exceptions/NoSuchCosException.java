// Stand-in for the host mail server's API (org.openzal.zal): no class of service with the given name or id.
package org.openzal.zal.exceptions;

public class NoSuchCosException extends ZimbraException
{
  public NoSuchCosException(String message)
  {
    super(message);
  }

  public NoSuchCosException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
