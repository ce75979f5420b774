// Stand-in for the host mail server's API (org.openzal.zal): the requester lacks the right for an operation.
package org.openzal.zal.exceptions;

public class PermissionDeniedException extends ZimbraException
{
  public PermissionDeniedException(String message)
  {
    super(message);
  }

  public PermissionDeniedException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
