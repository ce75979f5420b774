// Stand-in for the host mail server's API (org.openzal.zal): no folder with the given id or path.
package org.openzal.zal.exceptions;

public class NoSuchFolderException extends NoSuchItemException
{
  public NoSuchFolderException(String message)
  {
    super(message);
  }

  public NoSuchFolderException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
