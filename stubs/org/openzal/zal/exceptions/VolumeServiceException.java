// Stand-in for the host mail server's API (org.openzal.zal): an error of the volume service.
package org.openzal.zal.exceptions;

public class VolumeServiceException extends ZimbraException
{
  public VolumeServiceException(String message)
  {
    super(message);
  }

  public VolumeServiceException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
