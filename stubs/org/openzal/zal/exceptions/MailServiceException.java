// Stand-in for the host mail server's API (org.openzal.zal): an error of the mailbox service.
package org.openzal.zal.exceptions;

public class MailServiceException extends ZimbraException
{
  public MailServiceException(String message)
  {
    super(message);
  }

  public MailServiceException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
